/*
 * Models one workflow transition in a deployment schema: the fields that identify it, plus its
 * post functions, conditions and validators. When Jackson fills the rule lists through the custom
 * setters, post-function and validator placements are checked first. Every rule is then stamped
 * with the rule key and app key of its function type. Conditions start as an empty ALL group, and
 * a parsed group has its keys applied through every nested group. Predicates and a description
 * string report which identifying fields are set.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.zaldaria.scriptrunner.deployment.WorkflowFunctionType
import com.atlassian.jira.rest.clientv3.model.ConditionGroupUpdate
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

class Transition {
    private static final String SR_APP_KEY = "com.onresolve.jira.groovy.groovyrunner"

    /**
     * Transition name - one of the identification methods in combination with sourceStatus, targetStatus and/or id
     */
    String name

    /**
     * Transition id - one of the identification method
     */
    String id

    /**
     * Source status for transition - one of the identification method in combination with targetStatus and/or name
     */
    String sourceStatus

    /**
     * Target status for transition - one of the identification method in combination with sourceStatus and/or name
     */
    String targetStatus

    /**
     * Type of the transition
     */
    String type

    /**
     * Post functions
     */
    List<WorkflowRuleWithPlacement> postFunctions = []
    /**
     * Conditions
     */
    ConditionGroupUpdate conditions = new ConditionGroupUpdate().tap {
        // An ALL group with empty lists means a transition given no conditions still carries an
        // empty group rather than null.
        it.operation = ConditionGroupUpdate.OperationEnum.ALL
        it.conditions = []
        it.conditionGroups = []
    }
    /**
     * Validators
     */
    List<WorkflowRuleWithPlacement> validators = []

    boolean isNameOnlyIdentifier() {
        // True only when name is set and every other field, type included, is null.
        return name != null && id == null && sourceStatus == null && targetStatus == null && type == null
    }

    boolean hasIdIdentifier() {
        return id != null
    }

    boolean hasStatusBasedIdentifier() {
        return sourceStatus != null || targetStatus != null
    }

    String getIdentifierDescription() {
        def parts = []
        if (id != null) parts << "id=${id}"
        if (name != null) parts << "name='${name}'"
        if (sourceStatus != null) parts << "sourceStatus='${sourceStatus}'"
        if (targetStatus != null) parts << "targetStatus='${targetStatus}'"
        if (type != null) parts << "type=${type}"
        // Only non-null fields appear, in fixed order. For example, id "11" and name "Done" give
        // "id=11, name='Done'". The result is an empty string when none are set.
        return parts.join(', ')
    }

    /**
     * Nulls.SKIP keeps the default empty list when the JSON value is null and drops null entries.
     * Validation runs before stamping, so a bad placement throws and postFunctions is left
     * unchanged.
     */
    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    void setPostFunctions(List<WorkflowRuleWithPlacement> rules) {
        validatePlacements(rules)
        postFunctions = rulesWithRuleKey(rules, WorkflowFunctionType.ACTION)
    }

    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    @JsonDeserialize(using = ConditionsDeserializer.class)
    void setConditions(ConditionGroupUpdate parsed) {
        // A null group leaves the current conditions in place.
        if (!parsed) return
        parsed.conditions = rulesWithRuleKey(parsed.conditions, WorkflowFunctionType.CONDITION)
        parsed.conditionGroups?.each { group ->
            applyRuleKeysToGroup(group, WorkflowFunctionType.CONDITION)
        }
        conditions = parsed
    }

    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    void setValidators(List<WorkflowRuleWithPlacement> rules) {
        validatePlacements(rules)
        validators = rulesWithRuleKey(rules, WorkflowFunctionType.VALIDATOR)
    }

    private static List<WorkflowRuleWithPlacement> rulesWithRuleKey(List<WorkflowRuleWithPlacement> rules, WorkflowFunctionType type) {
        // The rule objects are changed in place and returned. A null list becomes an empty list
        // through the elvis.
        rules?.collect {
            it.ruleKey = type.ruleKey
            // putAll overwrites any appKey or tag the input already had, with appKey being the app
            // key, "__", then the type's suffix. Rules whose parameters are null get neither
            // entry.
            it.parameters?.putAll([appKey: "${SR_APP_KEY}__${type.appKeySuffix}".toString(), tag: "sr-deploy-plugin"])
            return it
        } ?: []
    }

    /**
     * Recurses depth first, so conditions at every nesting level get the same key.
     */
    private static void applyRuleKeysToGroup(ConditionGroupUpdate group, WorkflowFunctionType type) {
        group.conditions = rulesWithRuleKey(group.conditions, type)
        group.conditionGroups?.each {
            applyRuleKeysToGroup(it, type)
        }
    }

    private static void validatePlacements(List<WorkflowRuleWithPlacement> rules) {
        // Validate individual placements and check for required id in parameters
        rules?.each { rule ->
            def placement = rule?.placement
            // A rule without a placement skips these checks and needs no parameters.id.
            if (!placement) return
            placement.validate()
            // The id is tested by Groovy truth, so a missing or empty id both throw.
            def id = rule.parameters?.id
            if (!id) {
                throw new IllegalArgumentException("Workflow rule with placement must include parameters.id")
            }
        }

        // Validate combined placements in the list
        def placements = rules?.collect { it?.placement }?.findAll { it }

        // Check for multiple "first" placements
        if (placements.count { it.first } > 1) {
            // Placements are gathered only from rules that have one, so rules without placement
            // never count here.
            throw new IllegalArgumentException("Invalid placement: only one rule can be placed 'first'")
        }

        // Check for multiple "last" placements
        if (placements.count { it.last } > 1) {
            throw new IllegalArgumentException("Invalid placement: only one rule can be placed 'last'")
        }

        // Check for duplicate index values
        def indices = placements.findAll { it.index != null }.collect { it.index }
        // For indices [2, 0, 2] this yields [2]. unique keeps each repeated value listed once.
        def duplicateIndices = indices.findAll { index -> indices.count { it == index } > 1 }.unique()
        if (duplicateIndices) {
            throw new IllegalArgumentException("Invalid placement: duplicate index values: ${duplicateIndices}")
        }

        // Check for conflicting placements (first + index: 0)
        if (placements.any { it.first } && (indices.contains(0))) {
            // Thrown when any placement is marked first and any placement has index 0, even though
            // neither rule alone is invalid.
            throw new IllegalArgumentException("Invalid placement: cannot combine 'first' with 'index: 0'")
        }
    }
}
