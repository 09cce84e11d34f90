/*
 * Holds a sprint action name and the agile board ID it applies to; Jackson omits unset fields.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
class SprintTransitionConfig extends WorkflowActionConfig {

    /** The action to perform on the sprint. */
    String action
    /** The ID of the agile board on which to perform the action. */
    String boardId
}
