package com.zaldaria.sr.cloud.commons.dtos

import com.zaldaria.sr.cloud.commons.model.FileAwareConfig

/**
 * A job that runs its script on a cron schedule.
 */
interface CronJobConfigInterface extends FileAwareConfig {
}
