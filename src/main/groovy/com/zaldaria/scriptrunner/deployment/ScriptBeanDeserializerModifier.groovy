/*
 * Jackson modifier that replaces the deserializer of any bean type having a property named script,
 * codeToRun or typescript with a ScriptInjectingDeserializer. That wrapper is built from the
 * original deserializer, this module configuration and the matched property. Bean types without
 * such a property keep their deserializer unchanged.
 */
package com.zaldaria.scriptrunner.deployment

import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier

/**
 * Wraps deserializers of beans that have a code property in a ScriptInjectingDeserializer.
 */
class ScriptBeanDeserializerModifier extends BeanDeserializerModifier {

    private final ScriptPathToScriptModule cfg
    static final Set<String> POSSIBLE_CODE_FIELDS = ["script", "codeToRun", "typescript"]

    ScriptBeanDeserializerModifier(ScriptPathToScriptModule cfg) {
        this.cfg = cfg
    }

    @Override
    JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
        // find stops at the first matching property, so a bean with several of these names passes
        // only one of them to the wrapper.
        def scriptField = beanDesc.findProperties().find { it.name in POSSIBLE_CODE_FIELDS }
        if (!scriptField) {
            return deserializer
        }
        return new ScriptInjectingDeserializer(deserializer, cfg, scriptField)
    }
}
