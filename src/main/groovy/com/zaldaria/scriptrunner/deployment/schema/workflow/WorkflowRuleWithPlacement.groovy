/*
 * Extends the REST client's WorkflowRuleConfiguration with a FunctionPlacement, omitting nulls
 * when written and ignoring unknown properties when read.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.atlassian.jira.rest.clientv3.model.WorkflowRuleConfiguration
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class WorkflowRuleWithPlacement extends WorkflowRuleConfiguration {
    FunctionPlacement placement
}
