/*
 * Reads a JSON object into an insertion-ordered map whose values are all Strings, walking the
 * fields in document order. Text values are kept as they are, a 'config' object is re-encoded as
 * JSON text, and every other value keeps its JSON form, so 5 becomes "5".
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import groovy.json.JsonOutput

/**
 * Deserializes parameter maps into String values, converting an object-typed
 * 'config' value to a JSON string so it fits the String-typed parameters map.
 */
class ParametersMapDeserializer extends JsonDeserializer<Map<String, String>> {
    @Override
    Map<String, String> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode node = p.readValueAsTree()
        // A JSON null gives a null map, not an empty one.
        if (node == null || node.isNull()) {
            return null
        }
        Map<String, String> result = new LinkedHashMap<>()
        node.fields().each { entry ->
            String key = entry.key
            JsonNode valueNode = entry.value
            if (key == 'config' && valueNode.isObject()) {
                // Serialize config objects as JSON strings
                Map<String, Object> configMap = p.codec.treeToValue(valueNode, Map)
                result.put(key, JsonOutput.toJson(configMap))
            } else if (valueNode.isTextual()) {
                result.put(key, valueNode.asText())
            } else {
                result.put(key, valueNode.toString())
            }
        }
        return result
    }
}
