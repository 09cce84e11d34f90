/*
 * Holds the transition and comment to apply to a parent issue.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * transitionId and comment default to empty strings rather than null, so they are serialized even
 * when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class TransitionParentConfig extends WorkflowActionConfig {

    /** Name of the transition to apply to the parent issue. */
    String transitionName
    /** ID of the transition. */
    String transitionId = ''
    /** A comment to add to the parent issue. */
    String comment = ''
}
