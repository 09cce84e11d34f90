package com.zaldaria.sr.cloud.commons.model

/**
 * A configuration whose script can live in a Script Manager file, named by path or uuid.
 */
interface FileAwareConfig {
    String getFile()
}
