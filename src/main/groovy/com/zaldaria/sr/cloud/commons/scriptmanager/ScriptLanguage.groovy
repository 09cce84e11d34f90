/*
 * Script languages, each holding its file extension with the dot, such as .groovy.
 */
package com.zaldaria.sr.cloud.commons.scriptmanager

enum ScriptLanguage {
    GROOVY('.groovy'), JEL('.jel')

    final String extension

    ScriptLanguage(String extension) {
        this.extension = extension
    }
}
