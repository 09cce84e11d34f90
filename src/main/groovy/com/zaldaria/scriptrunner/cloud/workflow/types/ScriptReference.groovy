/*
 * Identifies a script by one of three sources: inline text, a path or a file. validate throws
 * unless exactly one of them is set.
 */
package com.zaldaria.scriptrunner.cloud.workflow.types

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
class ScriptReference {

    /** Inline script content. */
    String script
    /** Script body path. */
    String path
    /** Path to a file containing the script body. */
    String file

    void validate() {
        // Groovy truth skips null and empty strings, so script 'x', path null and file empty gives
        // a count of 1.
        Number count = [script, path, file].count { it }
        if (count > 1) {
            throw new IllegalStateException("Only one of script, path, or file may be specified in ScriptReference")
        }
        if (count == 0) {
            throw new IllegalStateException("ScriptReference must have at least one of: script, path, or file")
        }
    }
}
