package com.zaldaria.sr.cloud.commons.scriptmanager

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.zaldaria.sr.cloud.commons.model.ValueObject

/**
 * A file or folder in the Script Manager tree; only folders have children.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ScriptStorageNode extends ValueObject {
    String id
    String name
    String path
    NodeType type
    Optional<List<ScriptStorageNode>> children = Optional.empty()
}
