package com.zaldaria.sr.cloud.commons.dtos

import groovy.transform.ToString

/**
 * A named value that scripts can read.
 */
@ToString(includeNames = true, excludes = 'value')
class ScriptVariableDto {
    String name
    String value
}
