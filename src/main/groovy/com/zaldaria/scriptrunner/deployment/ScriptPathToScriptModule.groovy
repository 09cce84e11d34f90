/*
 * Jackson module that, on registration, installs a ScriptBeanDeserializerModifier and passes it
 * this module, giving it access to both script roots.
 */
package com.zaldaria.scriptrunner.deployment

import com.fasterxml.jackson.databind.Module.SetupContext
import com.fasterxml.jackson.databind.module.SimpleModule

import java.nio.file.Path

class ScriptPathToScriptModule extends SimpleModule {
    final Path groovyScriptsRoot
    final Path typescriptRoot

    ScriptPathToScriptModule(Path groovyScriptsRoot) {
        this.groovyScriptsRoot = groovyScriptsRoot
        // The TypeScript root is the groovy root's sibling, left unnormalised: /p/groovy becomes
        // /p/groovy/../typescript.
        this.typescriptRoot = groovyScriptsRoot.resolve("../typescript")
    }

    @Override
    void setupModule(SetupContext context) {
        super.setupModule(context)

        context.addBeanDeserializerModifier(new ScriptBeanDeserializerModifier(this))
    }
}
