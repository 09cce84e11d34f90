/*
 * Stand-in for the Jira Cloud REST v3 client model, which no registry serves: only the members
 * that the deployment plugin uses, read and written as the JSON of the workflows API.
 */
package com.atlassian.jira.rest.clientv3.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

/** One workflow rule: ruleKey names its kind and parameters configure it. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class WorkflowRuleConfiguration {
    String id
    String ruleKey
    Map<String, String> parameters
}
