/*
 * Jackson reads this cron job interface as a ScheduledJobDto.
 */
package com.zaldaria.sr.cloud.commons.dtos

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonDeserialize(as = ScheduledJobDto)
interface ScheduledJobDtoInterface extends CronJobConfigInterface {
}
