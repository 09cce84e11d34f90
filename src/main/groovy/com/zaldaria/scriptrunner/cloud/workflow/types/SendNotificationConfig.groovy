/*
 * Holds a send-notification action's subject, its body given inline or as a template file, and its
 * recipients, picked by role flags or by account IDs, users, groups or a group name.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Boolean wrappers let an unset flag stay null and be left out of the JSON, where a primitive
 * would always write false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class SendNotificationConfig extends WorkflowActionConfig {

    /** The email subject. */
    String subject
    /** Send to the assignee. */
    Boolean assignee
    /** Send to the watchers. */
    Boolean watchers
    /** Send to the reporter. */
    Boolean reporter
    /** Send to the voters. */
    Boolean voters
    /** Inline email body content. */
    String emailCode
    /** Path to an external email template file. */
    String emailFile
    /** Recipient account IDs. */
    String accountIds
    /** Recipient users. */
    String users
    /** Recipient groups. */
    String groups
    /** Name of a group containing recipients. */
    String groupName
}
