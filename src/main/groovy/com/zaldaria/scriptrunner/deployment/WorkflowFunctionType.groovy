package com.zaldaria.scriptrunner.deployment

/**
 * The kinds of workflow rule that scripts provide. ruleKey is the key that Jira gives such a rule;
 * appKeySuffix names the app's module for the kind, after the app key and "__".
 */
enum WorkflowFunctionType {
    ACTION('connect:remote-workflow-function', 'script-post-function'),
    CONDITION('connect:expression-condition', 'script-condition'),
    VALIDATOR('connect:expression-validator', 'script-validator')

    final String ruleKey
    final String appKeySuffix

    WorkflowFunctionType(String ruleKey, String appKeySuffix) {
        this.ruleKey = ruleKey
        this.appKeySuffix = appKeySuffix
    }
}
