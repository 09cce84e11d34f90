/*
 * Holds the transition and comment for a fast-track workflow action.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * transitionId and comment default to empty strings rather than null, so they are still serialized
 * when left unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class FastTrackIssueConfig extends WorkflowActionConfig {

    /** Name of the transition. */
    String transitionName
    /** ID of the transition. */
    String transitionId = ''
    /** A comment to add to the issue. */
    String comment = ''
}
