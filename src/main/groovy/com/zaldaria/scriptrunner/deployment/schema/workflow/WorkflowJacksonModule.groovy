/*
 * Jackson module that, once registered on an ObjectMapper, applies the mix-in's annotations to the
 * REST client's WorkflowRuleConfiguration.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.atlassian.jira.rest.clientv3.model.WorkflowRuleConfiguration
import com.fasterxml.jackson.databind.module.SimpleModule

class WorkflowJacksonModule extends SimpleModule {

    WorkflowJacksonModule() {
        setMixInAnnotation(WorkflowRuleConfiguration, WorkflowRuleConfigurationMixIn)
    }
}
