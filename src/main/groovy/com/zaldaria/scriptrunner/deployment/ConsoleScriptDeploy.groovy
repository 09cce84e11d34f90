/*
 * Uploads the script files named by a list of console script entries, passing the Atlassian
 * configuration and scripts root to the inherited deploy base, whose security config, header
 * saving and script manager it uses.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.schema.ConsoleScript

import java.nio.file.Path

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ConsoleScriptDeploy extends AbstractFileAwareExtensionDeploy {

    private static final Logger log = LoggerFactory.getLogger(ConsoleScriptDeploy)

    ConsoleScriptDeploy(AtlassianConfiguration atlassianConfiguration, Path groovyScriptsRoot) {
        super(atlassianConfiguration, groovyScriptsRoot)
    }

    void add(List<ConsoleScript> consoleScripts) {
        // By Groovy truth, a null or empty list returns here, so no security config is fetched and
        // no upload runs.
        if (!consoleScripts) {
            return
        }

        def config = getSecurityConfig()
        withSavedHeaders {
            // each referenced script file is uploaded only once
            def filePaths = consoleScripts.collect { it.file }.unique()
            scriptManagerDeploy.uploadFiles(config, filePaths)
        }
    }
}
