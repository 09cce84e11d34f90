package com.zaldaria.sr.cloud.dispatcher.model.scriptedfields

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.zaldaria.sr.cloud.commons.model.FileAwareConfig

/**
 * A scripted field: codeToRun computes the field's value for the issues it applies to.
 */
@JsonDeserialize(as = ImmutableScriptedFieldInput)
interface ScriptedFieldInput extends FileAwareConfig {
}
