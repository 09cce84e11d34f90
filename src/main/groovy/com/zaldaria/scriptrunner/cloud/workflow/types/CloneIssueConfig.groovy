/*
 * Holds the target project, issue type and link settings for a clone-issue workflow action, all as
 * plain strings.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Null fields are dropped from the JSON, so an unset link type writes no linkTypeId key at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class CloneIssueConfig extends WorkflowActionConfig {

    /** The target project ID. */
    String projectId
    /** The target issue type ID. */
    String issueTypeId
    /** The issue link type to create between the issue and its clone. */
    String linkTypeId
    /** The direction of the link. */
    String linkDirection
}
