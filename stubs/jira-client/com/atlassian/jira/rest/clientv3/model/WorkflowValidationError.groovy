/*
 * Stand-in for the Jira Cloud REST v3 client model, which no registry serves: only the members
 * that the deployment plugin uses, read and written as the JSON of the workflows API.
 */
package com.atlassian.jira.rest.clientv3.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import groovy.transform.ToString

@ToString(includeNames = true, ignoreNulls = true)
@JsonIgnoreProperties(ignoreUnknown = true)
class WorkflowValidationError {
    enum LevelEnum { WARNING, ERROR }

    String code
    LevelEnum level
    String message
}
