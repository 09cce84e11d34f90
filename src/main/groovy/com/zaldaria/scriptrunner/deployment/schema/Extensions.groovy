/*
 * Holds the extension sections read from deployment JSON, one list per kind of extension. Each
 * list is read through ResilientListDeserializer. Cron job elements are also built one by one by
 * CronJobDeserializer.
 */
package com.zaldaria.scriptrunner.deployment.schema

import com.zaldaria.scriptrunner.deployment.CronJobDeserializer
import com.zaldaria.scriptrunner.deployment.ResilientListDeserializer
import com.zaldaria.scriptrunner.deployment.schema.workflow.Workflow
import com.zaldaria.sr.cloud.commons.dtos.CronJobConfigInterface
import com.zaldaria.sr.cloud.commons.dtos.ScriptVariableDto
import com.zaldaria.sr.cloud.commons.model.ScriptEventConfigInput
import com.zaldaria.sr.cloud.commons.model.behaviours.Behaviours
import com.zaldaria.sr.cloud.dispatcher.model.scriptedfields.ScriptedFieldInput
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Null fields are left out when writing, so an unset list produces no key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class Extensions {
    /**
     * Nulls.SKIP leaves the field untouched when the JSON value is null, and contentNulls drops
     * null elements from the list.
     */
    @JsonDeserialize(using = ResilientListDeserializer)
    @JsonProperty("scriptfields")
    @JsonSetter(nulls = Nulls.SKIP, contentNulls = Nulls.SKIP)
    List<ScriptedFieldInput> scriptFields

    @JsonDeserialize(using = ResilientListDeserializer)
    @JsonSetter(nulls = Nulls.SKIP, contentNulls = Nulls.SKIP)
    List<ScriptEventConfigInput> listeners

    @JsonDeserialize(contentUsing = CronJobDeserializer, using = ResilientListDeserializer)
    @JsonSetter(nulls = Nulls.SKIP, contentNulls = Nulls.SKIP)
    List<CronJobConfigInterface> jobs = []

    @JsonDeserialize(using = ResilientListDeserializer)
    @JsonSetter(nulls = Nulls.SKIP, contentNulls = Nulls.SKIP)
    List<Behaviours> behaviours

    @JsonDeserialize(using = ResilientListDeserializer)
    @JsonProperty("workflows")
    @JsonSetter(nulls = Nulls.SKIP, contentNulls = Nulls.SKIP)
    List<Workflow> workflows

    @JsonDeserialize(using = ResilientListDeserializer)
    @JsonProperty("additional-scripts")
    @JsonSetter(nulls = Nulls.SKIP, contentNulls = Nulls.SKIP)
    List<AdditionalScript> additionalScripts = []

    @JsonDeserialize(using = ResilientListDeserializer)
    @JsonProperty("console-scripts")
    @JsonSetter(nulls = Nulls.SKIP, contentNulls = Nulls.SKIP)
    List<ConsoleScript> consoleScripts = []

    @JsonDeserialize(using = ResilientListDeserializer)
    @JsonProperty("script-variables")
    @JsonSetter(nulls = Nulls.SKIP, contentNulls = Nulls.SKIP)
    List<ScriptVariableDto> scriptVariables = []

    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>()
}
