/*
 * Jackson model of a workflow, made of a name and its transitions, with null fields left out of
 * the output. The name is read from either a 'workflowId' or a 'name' string. It is written under
 * 'workflowId' as an object by the nested serializer.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * Represents the top-level workflow object.
 *
 * The {@code workflowId} field serializes as {@code {"name": "...", "draft": false}}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class Workflow {
    /** Accepts both 'workflowId' and 'name' when reading. */
    @JsonProperty('workflowId')
    @JsonAlias('name')
    @JsonSerialize(using = WorkflowIdSerializer)
    String name

    @JsonProperty
    List<Transition> transitions

    /**
     * Custom serializer for the workflowId field.
     * Serializes as: {"name": "value", "draft": false}
     */
    static class WorkflowIdSerializer extends JsonSerializer<String> {
        @Override
        void serialize(String name, JsonGenerator gen, SerializerProvider provider) {
            // Draft is always written as false, and because NON_NULL skips a null name, this never
            // runs with null.
            gen.writeStartObject()
            gen.writeStringField('name', name)
            gen.writeBooleanField('draft', false)
            gen.writeEndObject()
        }
    }
}
