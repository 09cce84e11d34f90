/*
 * Jackson-bound settings for one workflow rule, as a flat union of the fields the different rule
 * kinds use. Unknown JSON properties are ignored on read, and null fields are left out on write.
 * additionalCode stays untyped on purpose. getAdditionalCodeAsScriptReference turns its string or
 * map form into a ScriptReference, and @JsonIgnore keeps that derived value from being written as
 * a property of its own.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * With NON_NULL, condition, transitionId and comment are still written as "" because of their
 * defaults, unless set to null; other unset fields are omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class WorkflowRuleConfig {
    /** Class name of the rule */
    String className
    
    /** Unique identifier for the rule */
    String uuid
    
    /** Whether the rule is enabled */
    Boolean enabled
    
    /** Execution user name for script-based rules */
    String executionUser
    
    /** Condition/script content for script-based rules */
    String condition = ""

    /** Path to external file containing the condition/script (alternative to condition) */
    String conditionFile
    
    /** Description of what this rule does */
    String description
    
    /** Additional code reference for script-based rules */
    @JsonProperty("additionalCode")
    Object additionalCode // Can be String script or Map with script reference data

    /** Path to external file containing the function code */
    String file
    
    /** Expression for field comparison conditions */
    String expression
    
    /** Error message for validation conditions */
    String errorMessage
    
    /** Group name for user group conditions */
    String groupName
    
    /** Role ID for project role conditions */
    String roleId
    
    /** Link type ID for issue link conditions */
    String linkTypeId
    
    /** Link direction for issue link conditions (outward, inward, any) */
    String linkDirection
    
    /** Project ID for issue link conditions */
    String projectId
    
    /** Summary/subject for issue creation post-functions */
    String summary
    
    /** Subject for email post-functions */
    String subject
    
    /** Include assignee in email */
    Boolean assignee
    
    /** Include watchers in email */
    Boolean watchers
    
    /** Include reporter in email */
    Boolean reporter
    
    /** Include voters in email */
    Boolean voters
    
    /** Email template code */
    String emailCode
    
    /** Action for issue update post-functions: 'add', 'remove', 'replace' */
    String action
    
    /** Board ID for board selection */
    String boardId
    
    /** Transition name for create issue post-function */
    String transitionName
    
    /** Transition ID for create issue post-function */
    String transitionId = ""

    /** Comment body for create issue post-function */
    String comment = ""

    /** Issue type ID for create issue post-function */
    String issueTypeId

    /**
     * Get additional code as ScriptReference
     */
    @JsonIgnore
    ScriptReference getAdditionalCodeAsScriptReference() {
        // A bare string is inline script text, so only the script is set on the reference.
        if (additionalCode instanceof String) {
            ScriptReference ref = new ScriptReference()
            ref.setScript(additionalCode as String)
            return ref
        }

        // Map form, e.g. {"path":"a/b.groovy"}, yields a reference with that path and null script
        // and file, since a missing key gives null. Keys other than script, path and file are
        // dropped.
        if (additionalCode instanceof Map) {
            Map map = additionalCode as Map
            ScriptReference ref = new ScriptReference()
            ref.setScript(map.get("script") as String)
            ref.setPath(map.get("path") as String)
            ref.setFile(map.get("file") as String)
            return ref
        }
        // Null, or any other parsed shape such as a list or number, gives null rather than an
        // exception.
        return null
    }
}
