/*
 * Holds the role and group used to pick a user for an assign-to-user workflow action; Jackson
 * leaves out any null field.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
class AssignToUserInGroupConfig extends WorkflowActionConfig {

    /** The role ID from which to select a user. */
    String roleId
    /** The group from which to select a user. */
    String groupName
}
