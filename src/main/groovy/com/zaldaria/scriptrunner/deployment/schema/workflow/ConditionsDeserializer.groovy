/*
 * Builds a single ALL condition group from a mixed JSON array. Nested groups go to conditionGroups
 * and leaf rules go to conditions.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.atlassian.jira.rest.clientv3.model.ConditionGroupUpdate
import com.atlassian.jira.rest.clientv3.model.WorkflowRuleConfiguration
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

/**
 * Reads a conditions array where each element is either a leaf condition or a nested group:
 *
 *     conditions: [
 *       { groups: [{ operation: all, conditions: [...] }, ...] },
 *       { type: ..., parameters: { ... } }
 *     ]
 *
 * Anything other than an array yields an empty ALL group.
 */
class ConditionsDeserializer extends JsonDeserializer<ConditionGroupUpdate> {

    @Override
    ConditionGroupUpdate deserialize(JsonParser p, DeserializationContext ctxt) {
        // This default is returned as it stands for non-array input, so callers always get a
        // non-null group with non-null lists.
        def result = new ConditionGroupUpdate().tap {
            operation       = ConditionGroupUpdate.OperationEnum.ALL
            conditions      = []
            conditionGroups = []
        }

        // Reads the whole value as a tree, so the parser is past it whatever branch follows.
        JsonNode arrayNode = p.readValueAsTree()
        if (arrayNode == null || arrayNode.isNull() || !arrayNode.isArray()) return result

        // The parser's codec converts each subtree into the generated Jira model types.
        def codec = p.codec

        // The checks are in a fixed order, so an item with both groups and parameters is treated
        // as a group. An item with neither key is silently dropped. For example, [{type:x,
        // parameters:{}}] yields one condition and no groups.
        arrayNode.each { JsonNode itemNode ->
            if (itemNode.has("groups")) {
                // Group item: { "groups": [ { operation, conditions }, ... ] }
                def groupsNode = itemNode.get("groups")
                // A groups value that is not an array is ignored.
                if (groupsNode.isArray()) {
                    groupsNode.each { JsonNode groupNode ->
                        def group = codec.treeToValue(groupNode, ConditionGroupUpdate)
                        // Groovy truth skips a null conversion result.
                        if (group) result.conditionGroups << group
                    }
                }
            } else if (itemNode.has("parameters")) {
                // Leaf condition: { "type": "...", "parameters": { ... } }
                def rule = codec.treeToValue(itemNode, WorkflowRuleConfiguration)
                if (rule) result.conditions << rule
            }
        }

        result
    }
}
