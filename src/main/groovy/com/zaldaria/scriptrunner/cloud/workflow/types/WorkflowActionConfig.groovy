/*
 * Jackson-mapped base class for one workflow function's configuration. When reading JSON, the
 * `className` value picks the subtype; because the type id is `visible`, it also fills the
 * `className` field, and unmatched names deserialize as the generic subtype. Properties that match
 * no declared field are collected into `extras` on read and written back as top-level properties
 * on write, so they survive a round trip. `additionalCode` is left untyped and is read through
 * `getAdditionalCodeAsScriptReference`, which accepts both of its shapes.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Base class for the configuration object of a workflow function.
 *
 * <p>The concrete subtype is chosen by the {@code className} property;
 * unknown class names fall back to {@link GenericWorkflowActionConfig}.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = 'className', defaultImpl = GenericWorkflowActionConfig, visible = true)
@JsonSubTypes(value = [
        @JsonSubTypes.Type(name = 'com.zaldaria.sr.cloud.workflow.AssignToUserInGroup', value = AssignToUserInGroupConfig),
        @JsonSubTypes.Type(name = 'com.zaldaria.sr.cloud.workflow.CloneIssue', value = CloneIssueConfig),
        @JsonSubTypes.Type(name = 'com.zaldaria.sr.cloud.workflow.CreateSubtask', value = CreateSubtaskConfig),
        @JsonSubTypes.Type(name = 'com.zaldaria.sr.cloud.workflow.FastTrackIssue', value = FastTrackIssueConfig),
        @JsonSubTypes.Type(name = 'com.zaldaria.sr.cloud.workflow.RunScript', value = RunScriptConfig),
        @JsonSubTypes.Type(name = 'com.zaldaria.sr.cloud.workflow.SendNotification', value = SendNotificationConfig),
        @JsonSubTypes.Type(name = 'com.zaldaria.sr.cloud.workflow.SprintTransition', value = SprintTransitionConfig),
        @JsonSubTypes.Type(name = 'com.zaldaria.sr.cloud.workflow.TransitionParent', value = TransitionParentConfig),
        @JsonSubTypes.Type(name = 'com.zaldaria.sr.cloud.workflow.UpdateIssue', value = UpdateIssueConfig)
])
abstract class WorkflowActionConfig {

    String className
    String uuid
    Boolean enabled
    String executionUser
    String description
    /**
     * Defaults to an empty string rather than null, so under NON_NULL it is still written out when
     * never set.
     */
    String condition = ''
    String conditionFile
    /**
     * Untyped because the JSON may hold either a string or a map here; read it through
     * getAdditionalCodeAsScriptReference.
     */
    def additionalCode
    String file

    /**
     * Any "config" property not recognised by name - captured here (via
     * {@link JsonAnySetter}) rather than silently dropped.
     */
    private final Map<String, Object> extras = new LinkedHashMap<String, Object>()

    /**
     * Jackson writes each entry as a sibling of the declared properties rather than under an
     * "extras" key.
     */
    @JsonAnyGetter
    Map<String, Object> getExtras() {
        return extras
    }

    @JsonAnySetter
    void setExtra(String key, Object value) {
        // A repeated key replaces the earlier value but keeps its original position in the
        // LinkedHashMap.
        extras.put(key, value)
    }

    /**
     * Normalises {@link #additionalCode} - accepted either as a plain
     * string or as a {@code {script|path|file}} map - into a single
     * {@link ScriptReference}, or null if absent or unrecognised.
     */
    @JsonIgnore
    ScriptReference getAdditionalCodeAsScriptReference() {
        if (additionalCode instanceof String) {
            // An empty string is false in Groovy, so it yields null rather than an empty
            // reference.
            return additionalCode ? new ScriptReference(script: additionalCode as String) : null
        } else if (additionalCode instanceof Map) {
            Map m = additionalCode as Map
            // Each value goes through "?: null", so empty strings become null; for example,
            // [script: '', path: 'a.groovy'] gives a reference with only path set.
            ScriptReference ref = new ScriptReference(
                    script: (m.get('script') ?: null) as String,
                    path: (m.get('path') ?: null) as String,
                    file: (m.get('file') ?: null) as String)
            // A map with none of the three keys, or only empty values, yields null, the same as
            // any other type.
            return (ref.script || ref.path || ref.file) ? ref : null
        }
        return null
    }
}
