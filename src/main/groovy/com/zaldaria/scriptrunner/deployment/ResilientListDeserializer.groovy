/*
 * Turns a JSON array into a List one element at a time, so an element that fails to deserialize is
 * logged and dropped while the rest are kept. For each List property, Jackson calls
 * createContextual, which picks the element deserializer and returns a new configured instance.
 * deserialize then reads the whole array as a tree and feeds each element to that deserializer.
 * The public no-arg instance has no element deserializer, so it only works after it has been
 * contextualized.
 */
package com.zaldaria.scriptrunner.deployment

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import com.fasterxml.jackson.databind.node.ArrayNode
import groovy.util.logging.Slf4j

/**
 * Lenient List deserializer: parses each JSON array element independently so that
 * a single element that fails to deserialize is logged and skipped instead of causing
 * the whole array -- and therefore the whole parent object -- to fail.
 */
@Slf4j
class ResilientListDeserializer extends JsonDeserializer<List<?>> implements ContextualDeserializer {

    private JavaType elementType
    /**
     * Both fields stay null in the no-arg instance and are set only through the private
     * constructor.
     */
    private JsonDeserializer<Object> elementDeserializer

    ResilientListDeserializer() {}

    private ResilientListDeserializer(JavaType elementType, JsonDeserializer<Object> elementDeserializer) {
        this.elementType = elementType
        this.elementDeserializer = elementDeserializer
    }

    @Override
    JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        // With no property there is no declared List type to read, so the uncontextualized
        // instance is returned, and its deserialize call will throw.
        if (property == null) {
            return this
        }
        // For a property declared as List<Foo>, this is Foo.
        def elementType = property.type.contentType
        def elementDeserializer = resolveElementDeserializer(ctxt, property, elementType)
        return new ResilientListDeserializer(elementType, elementDeserializer)
    }

    private static JsonDeserializer<Object> resolveElementDeserializer(
            DeserializationContext ctxt, BeanProperty property, JavaType elementType) {
        def ann = property.getAnnotation(JsonDeserialize)
        // contentUsing defaults to JsonDeserializer.None, so only an explicitly named content
        // deserializer class overrides the type-based lookup below.
        if (ann?.contentUsing() && ann.contentUsing() != JsonDeserializer.None) {
            // The named class needs a no-arg constructor; otherwise reflection throws here and
            // createContextual fails.
            def deserializer = ann.contentUsing().getDeclaredConstructor().newInstance()
            if (deserializer instanceof ContextualDeserializer) {
                return deserializer.createContextual(ctxt, property)
            }
            return deserializer
        }
        return ctxt.findContextualValueDeserializer(elementType, property)
    }

    @Override
    List<?> deserialize(JsonParser p, DeserializationContext ctxt) {
        if (elementDeserializer == null) {
            throw ctxt.mappingException("ResilientListDeserializer not contextualized; ensure it is used on a List property")
        }
        def codec = p.codec
        // Reading the full tree consumes the whole array from the main parser, so a failing
        // element cannot leave that parser stuck partway through the array.
        def arrayNode = codec.readTree(p) as ArrayNode
        List result = []
        arrayNode.eachWithIndex { elementNode, index ->
            try {
                def elementParser = elementNode.traverse(codec)
                // A freshly traversed parser sits before the first token; this moves it onto the
                // element's start token, as deserializers expect.
                elementParser.nextToken()
                def value = elementDeserializer.deserialize(elementParser, ctxt)
                // Null results are dropped, so the list can be shorter than the array, while
                // logged indexes still refer to positions in the original array.
                if (value != null) {
                    result << value
                }
            } catch (Exception e) {
                def snippet = elementNode.toString()
                // A 250-character element is logged as its first 200 characters followed by '...'.
                if (snippet.length() > 200) {
                    snippet = snippet[0..199] + '...'
                }
                log.error("Failed to deserialize list element at index {}: {}. Skipping element: {}",
                        index, e.message, snippet)
            }
        }
        return result
    }
}
