/*
 * Holds one way of pointing at a script: inline text, a path or a file. validate() rejects any
 * object where the count of non-null fields is not exactly one.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Represents a script reference — either inline, by path, or by file.
 * Exactly one field may be set at a time.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class ScriptReference {
    /** Inline script content */
    String script

    /** Path to a script */
    String path

    /** File reference to a script */
    String file

    /**
     * Validate that exactly one of {@code script}, {@code path}, or {@code file} is set.
     */
    void validate() {
        // Only null counts as absent, so an empty string still counts as set.
        int present = [script, path, file].count { it != null }
        if (present > 1) {
            throw new IllegalStateException("Only one of script, path, or file may be specified in ScriptReference")
        }
        if (present == 0) {
            throw new IllegalStateException("ScriptReference must have at least one of: script, path, or file")
        }
    }
}
