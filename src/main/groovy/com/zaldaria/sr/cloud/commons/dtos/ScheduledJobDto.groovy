/*
 * Same settings as EscalationJobDto minus jql and cql; null properties are left out of the JSON
 * and toString.
 */
package com.zaldaria.sr.cloud.commons.dtos

import com.fasterxml.jackson.annotation.JsonInclude
import com.zaldaria.sr.cloud.commons.model.ValueBuilder
import com.zaldaria.sr.cloud.commons.model.ValueObject
import groovy.transform.ToString

@ToString(includeNames = true, ignoreNulls = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class ScheduledJobDto extends ValueObject implements ScheduledJobDtoInterface {
    String uuid
    String name
    String description
    Boolean enabled
    String cronExpression
    String executionUser
    String script
    String file

    /**
     * Use builder().from(dto).file(uuid).build() to copy a job with only its file changed.
     */
    static ValueBuilder<ScheduledJobDto> builder() {
        new ValueBuilder<>(ScheduledJobDto)
    }
}
