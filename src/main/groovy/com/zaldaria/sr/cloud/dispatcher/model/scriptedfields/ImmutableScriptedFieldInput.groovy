/*
 * A scripted field's settings: codeToRun holds the script, and projects and issueTypes pick the
 * issues; null properties are left out of JSON and toString.
 */
package com.zaldaria.sr.cloud.dispatcher.model.scriptedfields

import com.fasterxml.jackson.annotation.JsonInclude
import com.zaldaria.sr.cloud.commons.model.ValueBuilder
import com.zaldaria.sr.cloud.commons.model.ValueObject
import groovy.transform.ToString

@ToString(includeNames = true, ignoreNulls = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class ImmutableScriptedFieldInput extends ValueObject implements ScriptedFieldInput {
    String uuid
    String name
    String description
    Boolean enabled
    String type
    List<String> projects
    List<String> issueTypes
    String codeToRun
    String file

    /**
     * A copy made with from() shares its projects and issueTypes lists with the source.
     */
    static ValueBuilder<ImmutableScriptedFieldInput> builder() {
        new ValueBuilder<>(ImmutableScriptedFieldInput)
    }
}
