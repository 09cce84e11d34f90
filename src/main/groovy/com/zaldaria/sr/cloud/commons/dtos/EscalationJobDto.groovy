/*
 * Carries an escalation job's settings, with jql and cql beside the script; null properties are
 * left out of both the JSON and toString.
 */
package com.zaldaria.sr.cloud.commons.dtos

import com.fasterxml.jackson.annotation.JsonInclude
import com.zaldaria.sr.cloud.commons.model.ValueBuilder
import com.zaldaria.sr.cloud.commons.model.ValueObject
import groovy.transform.ToString

@ToString(includeNames = true, ignoreNulls = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class EscalationJobDto extends ValueObject implements EscalationJobDtoInterface {
    String uuid
    String name
    String description
    Boolean enabled
    String cronExpression
    String executionUser
    String jql
    String cql
    String script
    String file

    /**
     * Each call gives a new builder, so two copies never share pending overrides.
     */
    static ValueBuilder<EscalationJobDto> builder() {
        new ValueBuilder<>(EscalationJobDto)
    }
}
