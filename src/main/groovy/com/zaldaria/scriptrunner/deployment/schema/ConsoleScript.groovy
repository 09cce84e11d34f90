/*
 * Binds one console script entry's file path from the JSON key file.
 */
package com.zaldaria.scriptrunner.deployment.schema

import com.fasterxml.jackson.annotation.JsonProperty

class ConsoleScript {
    @JsonProperty("file")
    String file
}
