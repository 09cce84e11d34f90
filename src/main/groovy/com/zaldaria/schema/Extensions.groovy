/*
 * Holds the script extensions (scripted fields, listeners, scheduled jobs, behaviours and
 * workflows) that Jackson reads from and writes to JSON. Null fields are left out when writing.
 * Each list setter skips JSON nulls, so a null list keeps its current value and null elements are
 * dropped.
 */
package com.zaldaria.schema

import com.zaldaria.schema.workflow.Workflow
import com.zaldaria.sr.cloud.commons.dtos.ScheduledJobDtoInterface
import com.zaldaria.sr.cloud.commons.model.ScriptEventConfigInput
import com.zaldaria.sr.cloud.commons.model.behaviours.Behaviours
import com.zaldaria.sr.cloud.dispatcher.model.scriptedfields.ScriptedFieldInput
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

@JsonInclude(JsonInclude.Include.NON_NULL)
class Extensions {
    /**
     * Bound under the all-lowercase JSON key rather than the property name.
     */
    @JsonProperty("scriptfields")
    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    List<ScriptedFieldInput> scriptFields

    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    List<ScriptEventConfigInput> listeners

    /**
     * Starts as an empty list, so it is written as [] even when the input had no jobs.
     */
    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    List<ScheduledJobDtoInterface> jobs = new ArrayList()

    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    List<Behaviours> behaviours

    @JsonProperty("workflows")
    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    List<Workflow> workflows

    /**
     * Kept out of JSON reading and writing.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap()
}
