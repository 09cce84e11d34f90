/*
 * Deploys script listeners by merging them with those already stored on the service. add uploads
 * each listener's script file and puts the returned file uuid in place of the inline script. It
 * then fetches the current listeners, drops any whose uuid is being deployed, and sends the merged
 * list back in one PUT. Both requests use the base URL and JWT from one security config.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.commons.model.ImmutableScriptEventConfigInput
import com.zaldaria.sr.cloud.commons.model.ScriptEventConfigInput
import groovy.util.logging.Slf4j

import java.nio.file.Path

import kong.unirest.Unirest

@Slf4j
class ScriptListenerDeploy extends AbstractFileAwareExtensionDeploy {
    ScriptListenerDeploy(AtlassianConfiguration atlassianConfiguration, Path groovyScriptsRoot) {
        super(atlassianConfiguration, groovyScriptsRoot)
    }

    void add(List<ScriptEventConfigInput> listeners) {
        // A null or empty list returns before any config lookup or network call.
        if (!listeners)
            return

        def config = getSecurityConfig()

        ScriptListenerDeploy.withSavedHeaders {
            // Each listener is rebuilt with its uploaded file uuid and an empty script.
            def listenersToAdd = uploadFilesAndReplaceWithUuids(listeners, config) { listener, fileUuid ->
                ImmutableScriptEventConfigInput.builder().from(listener)
                        .file(fileUuid)
                        .script('')
                        .build()
            }

            def uuidsToCreate = listenersToAdd*.uuid()
            // drop existing listeners that are being replaced by the ones to add
            def allListeners = fetchExistingListeners(config)
                    .findAll { extantListener -> !uuidsToCreate.contains(extantListener.uuid) }

            allListeners.addAll(listenersToAdd)
            putListeners(config, allListeners)
        }
    }

    protected List fetchExistingListeners(AbstractExtensionDeploy.SecurityConfig config) {
        // Listeners come from the values entry of the JSON body; a missing entry yields an empty
        // list.
        def values = Unirest.get("${config.baseUrl}/sr-dispatcher/jira/admin/token/scriptevents")
                .header('Authorization', 'JWT ' + config.jwt)
                .asObject(Map)
                .body
                .values
        (values ?: []) as List
    }

    protected void putListeners(AbstractExtensionDeploy.SecurityConfig config, List allListeners) {
        def response = Unirest.put("${config.baseUrl}/sr-dispatcher/jira/admin/token/scriptevents")
                .header('Authorization', 'JWT ' + config.jwt)
                .header('Content-Type', 'application/json')
                .header(DEPLOYMENT_TOOL_HEADER, getPluginVersion())
                .body(allListeners)
                .asString()
        // Any status but 200 fails the assertion, naming the whole list.
        assert response.status == 200: "Failed to add listeners: ${allListeners}"
    }
}
