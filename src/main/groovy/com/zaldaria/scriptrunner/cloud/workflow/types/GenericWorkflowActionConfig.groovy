/*
 * Marks a generic workflow action with no settings beyond those inherited from
 * WorkflowActionConfig.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
class GenericWorkflowActionConfig extends WorkflowActionConfig {

    /** No specific configuration for GenericWorkflowAction. */
}
