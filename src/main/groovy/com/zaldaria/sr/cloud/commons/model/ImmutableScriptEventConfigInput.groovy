/*
 * A script listener's settings; null properties are left out of the JSON and toString.
 */
package com.zaldaria.sr.cloud.commons.model

import com.fasterxml.jackson.annotation.JsonInclude
import groovy.transform.ToString

@ToString(includeNames = true, ignoreNulls = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class ImmutableScriptEventConfigInput extends ValueObject implements ScriptEventConfigInput {
    String uuid
    String description
    Boolean enabled
    List<String> events
    List<String> projects
    String filter
    String executionUser
    String script
    String file

    /**
     * A copy made through from() shares the same events and projects lists with its source.
     */
    static ValueBuilder<ImmutableScriptEventConfigInput> builder() {
        new ValueBuilder<>(ImmutableScriptEventConfigInput)
    }
}
