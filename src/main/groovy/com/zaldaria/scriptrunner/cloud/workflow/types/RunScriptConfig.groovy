/*
 * Config for a run-script workflow action, adding no fields to WorkflowActionConfig.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
class RunScriptConfig extends WorkflowActionConfig {

    /** No specific configuration for RunScript. */
}
