/*
 * Config for an update-issue workflow action, adding no fields to WorkflowActionConfig.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
class UpdateIssueConfig extends WorkflowActionConfig {

    /** No specific configuration for UpdateIssue. */
}
