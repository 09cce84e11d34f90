/*
 * Holds the subtask issue type ID and summary for a create-subtask workflow action; null fields
 * are left out of the JSON.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
class CreateSubtaskConfig extends WorkflowActionConfig {

    /** ID of the subtask issue type to create. */
    String issueTypeId
    /** Summary of the subtask. */
    String summary
}
