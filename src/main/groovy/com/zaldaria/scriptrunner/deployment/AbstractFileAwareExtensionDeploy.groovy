/*
 * Uploads each distinct file path referenced by a list of file-aware configs, then rebuilds every
 * config through a caller-supplied transformer that receives the returned UUID for its path.
 * Subclasses share the protected scriptManagerDeploy, built once from the configuration and
 * scripts root. Configs without a file pass through untouched, and a referenced path with no UUID
 * stops the mapping with an assertion error.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.commons.model.FileAwareConfig

import java.nio.file.Path
import java.util.function.BiFunction

abstract class AbstractFileAwareExtensionDeploy extends AbstractExtensionDeploy {

    protected final ScriptManagerDeploy scriptManagerDeploy

    AbstractFileAwareExtensionDeploy(AtlassianConfiguration atlassianConfiguration, Path groovyScriptsRoot) {
        super(atlassianConfiguration)
        scriptManagerDeploy = new ScriptManagerDeploy(atlassianConfiguration, groovyScriptsRoot)
    }

    /**
     * Uploads all referenced files in <code>configs</code>, 
     * then maps each config to replace the filePath with the uploaded fileUUID
     */
    protected <T extends FileAwareConfig> List<T> uploadFilesAndReplaceWithUuids(List<T> configs, 
        AbstractExtensionDeploy.SecurityConfig securityConfig, BiFunction<T, String, T> configTransformer) {
        // Upload referenced files
        def filePaths = configs.findResults { it.file }.unique()
        // Paths shared by several configs are uploaded once; the result is indexed by path below,
        // so its keys must match config.file exactly.
        def fileUuids = scriptManagerDeploy.uploadFiles(securityConfig, filePaths)

        // Replace filePaths with the UUIDs
        return configs.collect { config ->
            def filePath = config.file
            // Bypass if file not set
            if(!filePath) {
                return config
            }
            // Replace file path with UUID
            def fileUuid = fileUuids[filePath]
            // A null or empty UUID counts as missing and goes to the failing branch.
            if(fileUuid) {
                return configTransformer.apply(config, fileUuid)
            } else {
                // Always fails here, reporting the unmatched file path
                assert fileUuid, "Missing Script Manager file UUID for path: $filePath"
            }
        }
    }
}
