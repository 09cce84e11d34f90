/*
 * Kind of a Script Manager node, written to JSON as file or folder.
 */
package com.zaldaria.sr.cloud.commons.scriptmanager

import com.fasterxml.jackson.annotation.JsonValue

enum NodeType {
    FILE('file'), FOLDER('folder')

    @JsonValue
    final String value

    NodeType(String value) {
        this.value = value
    }
}
