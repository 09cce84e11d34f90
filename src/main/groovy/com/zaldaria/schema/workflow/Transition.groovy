/*
 * Holds one workflow transition's identifying fields and its condition, validator and
 * post-function rules, filled by Jackson through the annotated setters. Each setter stamps every
 * incoming rule with the rule key, app key and tag for its function type. The post-function setter
 * then replaces each rule's "config" parameter with a Base64 string of JSON wrapping
 * gzip-compressed bytes. The identifier helpers report which identifying fields are set.
 */
package com.zaldaria.schema.workflow

import com.zaldaria.WorkflowFunctionType
import com.atlassian.jira.rest.clientv3.model.WorkflowRuleConfiguration
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.zip.GZIPOutputStream

class Transition {

    private static final String SR_APP_KEY = "com.onresolve.jira.groovy.groovyrunner"
    String name
    String id
    String sourceStatus
    String targetStatus
    String type
    List<WorkflowRuleConfiguration> postFunctions = []
    List<WorkflowRuleConfiguration> conditions = []
    List<WorkflowRuleConfiguration> validators = []

    /**
     * Checks if this transition is identified solely by name
     */
    boolean isNameOnlyIdentifier() {
        // True only when name is set and all four other fields are null, so name="Done" with
        // id="31" gives false.
        return name != null && id == null && sourceStatus == null && targetStatus == null && type == null
    }

    /**
     * Checks if this transition has an ID-based identifier
     */
    boolean hasIdIdentifier() {
        return id != null
    }

    /**
     * Checks if this transition has status-based identification
     */
    boolean hasStatusBasedIdentifier() {
        return sourceStatus != null || targetStatus != null
    }

    /**
     * Gets a descriptive string of all identifying fields
     */
    String getIdentifierDescription() {
        // Fields are appended in a fixed order and only when non-null, e.g. id=11 and name=Start
        // give "id=11, name='Start'"; all null gives an empty string.
        def parts = []
        if (id != null) parts << "id=${id}"
        if (name != null) parts << "name='${name}'"
        if (sourceStatus != null) parts << "sourceStatus='${sourceStatus}'"
        if (targetStatus != null) parts << "targetStatus='${targetStatus}'"
        if (type != null) parts << "type=${type}"
        return parts.join(", ")
    }


    /**
     * With Nulls.SKIP, a null list leaves the field at its default empty list, and null elements
     * are dropped.
     */
    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    void setPostFunctions(List<WorkflowRuleConfiguration> rules) {
        postFunctions = rulesWithRuleKey(rules, WorkflowFunctionType.ACTION)
        //encode config, where there is one
        postFunctions.findAll { it.parameters?.get("config") != null }.each { it.parameters.put("config", encodeConfig(it.parameters.get("config"))) }
    }

    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    void setConditions(List<WorkflowRuleConfiguration> rules) {
        conditions = rulesWithRuleKey(rules, WorkflowFunctionType.CONDITION)
    }

    @JsonSetter(contentNulls = Nulls.SKIP, nulls = Nulls.SKIP)
    void setValidators(List<WorkflowRuleConfiguration> rules) {
        validators = rulesWithRuleKey(rules, WorkflowFunctionType.VALIDATOR)
    }

    private static List<WorkflowRuleConfiguration> rulesWithRuleKey(List<WorkflowRuleConfiguration> rules, WorkflowFunctionType type) {
        // The rule objects themselves are mutated and returned; a null or empty input list yields
        // [].
        return rules?.collect {
            it.ruleKey = type.ruleKey
            // Rules with a null parameters map still get ruleKey but no appKey or tag.
            it.parameters?.putAll([appKey: "${SR_APP_KEY}__${type.appKeySuffix}".toString(), tag: "sr-deploy-plugin"])
            it
        } ?: []
    }

    private static final ObjectMapper mapper = new ObjectMapper()

    private static String encodeConfig(String configAsJson) throws IOException {
        // Convert the JSON string to a byte array
        def jsonBytes = configAsJson.getBytes("UTF-8")

        // Compress using GZIP
        def byteArrayOutputStream = new ByteArrayOutputStream()
        // Closing the gzip stream writes its trailer, so toByteArray must come after this block.
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            gzipOutputStream.write(jsonBytes)
        }

        // Get the compressed bytes
        def compressedBytes = byteArrayOutputStream.toByteArray()

        // Convert byte array to unsigned values for JSON {"compressed": [...]}
        List compressedArray = compressedBytes.collect { it & 255 }

        // Create the JSON structure {"compressed": [...]}
        Map wrappedData = ["compressed": compressedArray]

        // Convert to JSON string
        String wrappedJson = mapper.writeValueAsString(wrappedData)

        // Base64 encode the JSON string
        return Base64.encoder.encodeToString(wrappedJson.getBytes("UTF-8"))
    }
}
