/*
 * Wraps another Jackson deserializer so that a JSON object can name a script file under "path" and
 * have that file's text written into the target script property before the wrapped deserializer
 * runs. Each deserialize call reads the whole value into a tree, rewrites it if it is an object,
 * then replays the tree through a fresh parser to the delegate. Paths ending in ".ts" are read
 * from the TypeScript root, and all other paths from the Groovy scripts root. Contextualisation
 * builds a new wrapper with the same config and target property.
 */
package com.zaldaria.scriptrunner.deployment

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class ScriptInjectingDeserializer extends JsonDeserializer<Object>
        implements ResolvableDeserializer, ContextualDeserializer {

    private final JsonDeserializer<Object> delegate
    private final ScriptPathToScriptModule cfg
    private final BeanPropertyDefinition targetScriptField

    ScriptInjectingDeserializer(JsonDeserializer<Object> delegate,
                                ScriptPathToScriptModule cfg,
                                BeanPropertyDefinition targetScriptField) {
        this.delegate = delegate
        this.cfg = cfg
        this.targetScriptField = targetScriptField
    }

    /**
     * Passes resolution on only when the delegate supports it, so its own dependencies get set up.
     */
    @Override
    void resolve(DeserializationContext ctxt) {
        if (delegate instanceof ResolvableDeserializer) {
            delegate.resolve(ctxt)
        }
    }

    /**
     * Returns a new wrapper around the contextualised delegate instead of changing this one.
     */
    @Override
    JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        JsonDeserializer contextualDelegate = delegate
        if (contextualDelegate instanceof ContextualDeserializer) {
            contextualDelegate = contextualDelegate.createContextual(ctxt, property)
        }
        return new ScriptInjectingDeserializer(contextualDelegate, cfg, targetScriptField)
    }

    @Override
    Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) {
        ObjectCodec codec = p.getCodec()
        JsonNode tree = codec.readTree(p)
        // Arrays, scalars and nulls pass through unchanged; only objects are rewritten.
        JsonNode mutated = (tree instanceof ObjectNode) ? mutateNode(tree, ctxt) : tree
        JsonParser treeParser = mutated.traverse(codec)
        // A parser traversing a tree starts before the first token, so it is advanced to where a
        // deserializer expects to begin.
        treeParser.nextToken()
        return delegate.deserializeWithType(treeParser, ctxt, typeDeserializer)
    }

    @Override
    Object deserialize(JsonParser p, DeserializationContext ctxt) {
        ObjectCodec codec = p.getCodec()
        JsonNode tree = codec.readTree(p)
        JsonNode mutated = (tree instanceof ObjectNode) ? mutateNode(tree, ctxt) : tree
        JsonParser treeParser = mutated.traverse(codec)
        treeParser.nextToken()
        return delegate.deserialize(treeParser, ctxt)
    }

    private ObjectNode mutateNode(ObjectNode node, DeserializationContext ctxt) {
        String pathVal   = textOrNull(node.get("path"))
        String fileVal   = textOrNull(node.get("file"))
        String scriptVal = textOrNull(node.get(targetScriptField.name))

        // Only textual values count, so a numeric "path" is treated as absent. For example, "path"
        // and the script property both set gives 2 and throws, naming "path, script".
        int presentCount = [pathVal, fileVal, scriptVal].count { it != null }
        if (presentCount > 1) {
            throw JsonMappingException.from(ctxt,
                    "Only one of 'path', 'file', or 'script' may be specified; found: " + presentNames(pathVal, fileVal, scriptVal))
        }

        if (pathVal != null) {
            // For example, "lib/x.ts" is read from the TypeScript root, while "x.groovy" is read
            // from the default Groovy root.
            def code = pathVal.endsWith('.ts')?slurp(ctxt, pathVal, cfg.typescriptRoot):slurp(ctxt, pathVal)
            node.put(targetScriptField.name, code)
            if (targetScriptField.name == "typescript") {
                // When it's a typescript we also need to set the javascript.
                def javascriptPath = pathVal.replaceAll('\\.ts$', '.js')
                // For "lib/x.ts", this looks for "lib/x.js" under the TypeScript root. If that
                // file is missing, the TypeScript source is reused as the JavaScript.
                def javascriptCode = Files.exists(cfg.typescriptRoot.resolve(javascriptPath))?slurp(ctxt, javascriptPath, cfg.typescriptRoot):code
                node.put("javascript", javascriptCode)
            }
            // "path" is dropped so that only the injected text reaches the delegate; "file" stays
            // as given.
            node.remove("path")
        }
        return node
    }

    /**
     * The root defaults to the Groovy scripts root when no root is passed.
     */
    private String slurp(DeserializationContext ctxt, String rel, Path scriptRoot = cfg.groovyScriptsRoot) {
        Path base = scriptRoot.toAbsolutePath().normalize()
        Path target = base.resolve(rel).normalize()
        // Both paths are normalised before the check, so something like "../x.groovy" that escapes
        // the root is rejected.
        if (!target.startsWith(base)) {
            throw JsonMappingException.from(ctxt, "Script path is outside the script root: " + rel)
        }
        if (!Files.exists(target)) {
            throw JsonMappingException.from(ctxt, "Script file not found: " + target)
        }
        try {
            return new String(Files.readAllBytes(target), StandardCharsets.UTF_8)
        } catch (IOException ioe) {
            throw JsonMappingException.from(ctxt, "Failed to read script file: " + target, ioe)
        }
    }

    private static String textOrNull(JsonNode n) {
        // Numbers, booleans, objects and JSON null all yield null, so they never count as present.
        return (n != null && !n.isNull() && n.isTextual()) ? n.asText() : null
    }

    private String presentNames(String pathVal, String fileVal, String scriptVal) {
        def names = []
        if (pathVal != null)   names << "path"
        if (fileVal != null)   names << "file"
        if (scriptVal != null) names << targetScriptField.name
        // Names always come out in the order path, file, script property.
        return names.join(", ")
    }
}
