/*
 * Encodes a workflow configuration JSON string as Base64. The text is UTF-8 encoded and
 * gzip-compressed. The compressed bytes are wrapped in a JSON object under the "compressed" key,
 * and that wrapper JSON is what gets Base64 encoded.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.fasterxml.jackson.databind.ObjectMapper
import groovy.transform.CompileStatic

import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.zip.GZIPOutputStream

@CompileStatic
class WorkflowConfigCodec {
    private static final ObjectMapper mapper = new ObjectMapper()

    static String encode(String configAsJson) {
        // Groovy truth rejects both null and "", so gzip never runs on empty input.
        if (!configAsJson) {
            throw new IllegalArgumentException("Config JSON cannot be null or empty")
        }

        byte[] bytes = configAsJson.getBytes(StandardCharsets.UTF_8)

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()
        // withCloseable closes the gzip stream, which writes the gzip trailer; the bytes must be
        // read only after this, or the stream is incomplete.
        new GZIPOutputStream(byteArrayOutputStream).withCloseable { GZIPOutputStream gzip ->
            gzip.write(bytes)
        }
        byte[] compressedBytes = byteArrayOutputStream.toByteArray()
        // Unsigned byte values, so the JSON array holds 0..255
        List<Integer> compressedArray = compressedBytes.collect { byte b -> b & 0xFF }

        // Gzip output starts 0x1F 0x8B, so the wrapper reads {"compressed":[31,139,...]}; without
        // the mask 0x8B would appear as -117.
        Map<String, Object> wrappedData = [compressed: compressedArray]
        String wrappedJson = mapper.writeValueAsString(wrappedData)

        // Base64 covers the wrapper JSON text, not the raw gzip bytes.
        return Base64.getEncoder().encodeToString(wrappedJson.getBytes(StandardCharsets.UTF_8))
    }
}
