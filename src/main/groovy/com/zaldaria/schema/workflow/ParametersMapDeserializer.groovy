/*
 * Turns a JSON object of workflow parameters into a flat String-to-String map. Text values keep
 * their raw text, a 'config' object becomes a compact JSON string, and every other value is stored
 * as its JSON text.
 */
package com.zaldaria.schema.workflow

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

import groovy.json.JsonOutput

/**
 * Custom deserializer for workflow parameters.
 * Converts parameter values to Strings, serializing nested objects (like 'config') as JSON strings.
 */
class ParametersMapDeserializer extends JsonDeserializer<Map<String, String>> {

    @Override
    Map<String, String> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode node = p.readValueAsTree()
        // A missing or JSON-null parameters value yields a null map rather than an empty one.
        if (node == null || node.isNull()) {
            return null
        }

        Map<String, String> result = [:]
        node.fields().each { entry ->
            String key = entry.key
            JsonNode valueNode = entry.value

            // Only an object under 'config' takes this path, so {"a":1} is stored as the string
            // {"a":1}. A 'config' array or number falls through to the later branches.
            if (key == 'config' && valueNode.isObject()) {
                // Serialize config object to JSON string
                Map configMap = p.codec.treeToValue(valueNode, Map)
                result.put(key, JsonOutput.toJson(configMap))
            } else if (valueNode.isTextual()) {
                result.put(key, valueNode.asText())
            } else {
                // Numbers, booleans, nulls, arrays and objects under other keys keep their JSON
                // form, so 5 becomes "5" and null becomes "null".
                result.put(key, valueNode.toString())
            }
        }
        return result
    }
}
