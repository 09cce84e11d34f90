package com.zaldaria.sr.cloud.commons.model

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * A script listener: the script runs when one of the events happens in one of the projects.
 */
@JsonDeserialize(as = ImmutableScriptEventConfigInput)
interface ScriptEventConfigInput extends FileAwareConfig {
}
