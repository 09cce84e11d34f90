package com.zaldaria.sr.cloud.commons.dtos

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * A job that runs its script on each issue (jql) or page (cql) that its query finds.
 */
@JsonDeserialize(as = EscalationJobDto)
interface EscalationJobDtoInterface extends CronJobConfigInterface {
}
