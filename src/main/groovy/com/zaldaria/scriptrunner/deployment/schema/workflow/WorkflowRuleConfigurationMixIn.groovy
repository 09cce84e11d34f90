/*
 * Holds annotations only: once registered with an ObjectMapper, Jackson applies them to the target
 * class's matching member.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

// Jackson mix-in that reads workflow rule parameters through ParametersMapDeserializer
abstract class WorkflowRuleConfigurationMixIn {

    /**
     * The name "parameters" must match the target's member, or these annotations are not applied.
     */
    @JsonProperty("parameters")
    @JsonDeserialize(using = ParametersMapDeserializer)
    public Map<String, String> parameters

}
