/*
 * Turns one extensions YAML file into an Extensions object using two caller-supplied Jackson
 * mappers. loadWithFallback reads the file with the strict mapper first. If that read rejects an
 * unknown property declared directly on Extensions, it logs a banner naming the supported fields
 * and reads the file again with the lenient mapper. loadOrNull wraps that step and turns any
 * remaining exception into logged skip details from logSoftSkip and a null result, so callers must
 * handle null.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.schema.Extensions
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException
import org.gradle.api.logging.Logger

/**
 * Loads an extensions YAML file into an {@link Extensions} bean with a two-pass
 * fallback: a strict Jackson pass first; on {@link UnrecognizedPropertyException}
 * naming {@link Extensions} as the referring class, the warning block is logged
 * and a lenient pass keeps the recognised fields usable. Any other failure
 * soft-skips the file via {@link #loadOrNull}.
 */
class ExtensionsYamlLoader {

    /**
     * Soft-skip wrapper around {@link #loadWithFallback}: parse failures log the
     * skip details (file, cause, hint) plus the underlying stack trace and
     * return {@code null}.
     */
    static Extensions loadOrNull(File file, ObjectMapper strictMapper, ObjectMapper lenientMapper, Logger logger) {
        try {
            // Any Exception lands in the catch below, including I/O errors, unrecognised
            // properties in nested types, and failures of the lenient second read.
            return loadWithFallback(file, strictMapper, lenientMapper, logger)
        } catch (Exception e) {
            logSoftSkip(logger, file, e)
            return null
        }
    }

    /**
     * Opens the file afresh for each pass, so a file can be read twice; the lenient mapper is used
     * only on the fallback path.
     */
    static Extensions loadWithFallback(File file, ObjectMapper strictMapper, ObjectMapper lenientMapper, Logger logger) {
        try {
            return read(file, strictMapper)
        } catch (UnrecognizedPropertyException e) {
            // Only fall back when the unrecognised property is a field of Extensions itself;
            // failures with any other referring class are re-thrown.
            if (e.referringClass != Extensions) throw e
            // The supported names come from Jackson's bean introspection of Extensions under the
            // strict mapper's serialization config, so adding a property to Extensions updates the
            // banner without further changes.
            def extensionType = strictMapper.typeFactory.constructType(Extensions)
            def supportedNames = strictMapper.serializationConfig
                .introspect(extensionType)
                .findProperties()*.name - 'metaClass' // Groovy adds this to all classes; not a real YAML field.
            logger.error("""
~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

WARNING: Not all ScriptRunner features are currently supported by the development and deployment tool.
${e.propertyName} is not among the supported fields, but it is in your ${file.name} file.
The following fields are supported: ${supportedNames}.
More are coming! Watch https://docs.example/wiki/Development+and+Deployment+Tool 
and the sample repository for updates.

~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
""")
            // An exception from this second read propagates to the caller in place of the strict
            // failure.
            return read(file, lenientMapper)
        }
    }

    /**
     * Writes a bordered five-line summary meant for a person, then one more entry carrying the
     * exception.
     */
    static void logSoftSkip(Logger logger, File file, Exception e) {
        logger.error('--------------------------------------------------------------------------------')
        logger.error("SKIPPING unparseable YAML: ${file.name} — no deploy tasks will be registered or run from this file.")
        logger.error("Cause: ${e.message}")
        logger.error('Fix the file, or narrow scope with -Psource=<path>.')
        logger.error('--------------------------------------------------------------------------------')
        // Passing the exception as the second argument makes the logger record its stack trace as
        // well as the message.
        logger.error("Parse error for ${file.absolutePath}", e)
    }

    private static Extensions read(File file, ObjectMapper objectMapper) {
        // withInputStream closes the stream after the closure, even when readValue throws.
        file.withInputStream { inputStream ->
            objectMapper.readValue(inputStream, Extensions)
        }
    }
}
