/*
 * Builds Jackson ObjectMapper instances that read YAML and know about scripts under a given source
 * directory, JDK 8 types and workflow schema types. Both public factories start from the same
 * private base mapper. The strict one keeps Jackson's default failure settings, while the lenient
 * one relaxes several of them and adds a handler that logs bad values and uses null instead. Each
 * call builds a fresh mapper, so changing one never affects another.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.schema.workflow.WorkflowJacksonModule
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.nio.file.Path

class YamlObjectMapperProvider {
    private final static Logger log = LoggerFactory.getLogger("com.zaldaria.scriptrunner.deployment.YamlObjectMapperProvider")

    /**
     * No features are changed, so unknown keys, unknown enum text or values that fail conversion
     * make deserialization throw.
     */
    static ObjectMapper strict(Path sourceDirectory) {
        return createBaseMapper(sourceDirectory)
    }

    static ObjectMapper lenient(Path sourceDirectory) {
        def objectMapper = createBaseMapper(sourceDirectory)

        // Unknown keys in the YAML are skipped instead of raising an error.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false)
        objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false)
        objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false)
        // For example, a key given as an empty string where an object is expected reads as null,
        // and enum text that matches no constant also reads as null.
        objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true)
        objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)

        // Returning null from these callbacks makes Jackson use null as the value rather than
        // throw. For example, "abc" for a numeric property logs a warning naming the property and
        // leaves it null.
        def lenientHandler = new DeserializationProblemHandler() {
            @Override
            Object handleWeirdStringValue(DeserializationContext ctxt, Class<?> targetType, String valueToConvert, String failureMsg) {
                log.warn("Failed to parse property '${ctxt.parser.currentName}' with value '${valueToConvert}': ${failureMsg}. Setting to null.")
                return null
            }

            @Override
            Object handleWeirdNumberValue(DeserializationContext ctxt, Class<?> targetType, Number valueToConvert, String failureMsg) {
                log.warn("Failed to parse property '${ctxt.parser.currentName}' with value '${valueToConvert}': ${failureMsg}. Setting to null.")
                return null
            }

            @Override
            Object handleInstantiationProblem(DeserializationContext ctxt, Class<?> instClass, Object argument, Throwable t) {
                log.warn("Failed to instantiate object of type '${instClass.simpleName}' for property '${ctxt.parser.currentName}': ${t.message}. Setting to null.")
                return null
            }

            @Override
            Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass, JsonParser p, String msg) {
                log.warn("Missing instantiator for type '${instClass.simpleName}' at property '${p.currentName}': ${msg}. Setting to null.")
                return null
            }
        }
        objectMapper.addHandler(lenientHandler)

        return objectMapper
    }

    private static ObjectMapper createBaseMapper(Path sourceDirectory) {
        def objectMapper = new ObjectMapper(new YAMLFactory())
        // Gets the source directory given to the public factory.
        objectMapper.registerModule(new ScriptPathToScriptModule(sourceDirectory))
        objectMapper.registerModule(new Jdk8Module())
        objectMapper.registerModule(new WorkflowJacksonModule())
        return objectMapper
    }
}
