/*
 * Maps one additional-scripts entry to the script file it names.
 */
package com.zaldaria.scriptrunner.deployment.schema

import com.fasterxml.jackson.annotation.JsonProperty

class AdditionalScript {
    @JsonProperty("file")
    String file
}
