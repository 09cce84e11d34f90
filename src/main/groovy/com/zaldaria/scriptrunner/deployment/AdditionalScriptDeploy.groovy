/*
 * Uploads the files named by additional scripts through a script manager deploy, without rewriting
 * any config.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.schema.AdditionalScript
import groovy.util.logging.Slf4j

import java.nio.file.Path

@Slf4j
class AdditionalScriptDeploy extends AbstractExtensionDeploy {
    private final ScriptManagerDeploy scriptManagerDeploy

    AdditionalScriptDeploy(AtlassianConfiguration atlassianConfiguration, Path groovyScriptsRoot) {
        super(atlassianConfiguration)
        scriptManagerDeploy = new ScriptManagerDeploy(atlassianConfiguration, groovyScriptsRoot)
    }

    void add(List<AdditionalScript> additionalScripts) {
        // A null or empty list returns before any security config is requested.
        if (!additionalScripts) {
            return
        }
        def config = getSecurityConfig()
        AdditionalScriptDeploy.withSavedHeaders {
            // Duplicate paths are collapsed so each file is uploaded once.
            def filePaths = additionalScripts.collect { it.file }.unique()
            scriptManagerDeploy.uploadFiles(config, filePaths)
        }
    }
}
