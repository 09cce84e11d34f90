/*
 * Deploys scripted field definitions to the ScriptRunner dispatcher REST API. add first uploads
 * each field's script file through a helper, swapping inline code for the file's uuid. It then
 * fetches the fields already registered and indexes them by uuid. Each field is sent as a PUT to
 * its uuid when it already exists, or as a POST otherwise, keeping any existing customFieldId. All
 * of this runs inside withSavedHeaders.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.dispatcher.model.scriptedfields.ScriptedFieldInput
import com.zaldaria.sr.cloud.dispatcher.model.scriptedfields.ImmutableScriptedFieldInput

import groovy.util.logging.Slf4j

import java.nio.file.Path

import kong.unirest.Unirest

@Slf4j
class ScriptFieldDeploy extends AbstractFileAwareExtensionDeploy {

    ScriptFieldDeploy(AtlassianConfiguration atlassianConfiguration, Path groovyScriptsRoot) {
        super(atlassianConfiguration, groovyScriptsRoot)
    }

    void add(List<ScriptedFieldInput> scriptFields) {
        // A null or empty list returns before any config lookup or HTTP call.
        if (!scriptFields)
            return

        final config = getSecurityConfig()
        withSavedHeaders {
            // The closure rebuilds each field to point at its uploaded file's uuid and blanks
            // codeToRun, so the payload refers to the file rather than carrying inline code.
            final fieldsToAdd = uploadFilesAndReplaceWithUuids(scriptFields, config) { field, fileUuid ->
                ImmutableScriptedFieldInput.builder()
                        .from(field)
                        .file(fileUuid)
                        .codeToRun('')
                        .build()
            }

            // A null response body falls back to an empty list, so every field is then posted as
            // new.
            def existingList = Unirest
                .get("${config.baseUrl}/sr-dispatcher/jira/rest/api/1/scripted-fields")
                .header("Authorization", "JWT " + config.jwt)
                .asObject(List)
                .body ?: []
            // Keys are turned into strings so they can be compared with sf.uuid(); a record
            // without a uuid lands under a null key.
            def existingByUuid = existingList.collectEntries { field ->
                [(field.uuid?.toString()): field]
            }
            final mapper = JacksonObjectMapperProvider.get()

            log.debug("Scripted fields there: $existingList")
            fieldsToAdd.each { ScriptedFieldInput sf ->
                log.debug("Scripted field to add: $sf")
                final existingField = existingByUuid[sf.uuid()]
                final alreadyThere = existingField != null
                log.debug("What's already there: $alreadyThere")

                final request = alreadyThere
                    ? Unirest.put("${config.baseUrl}/sr-dispatcher/jira/rest/api/1/scripted-fields/${sf.uuid()}")
                    : Unirest.post("${config.baseUrl}/sr-dispatcher/jira/rest/api/1/scripted-fields")

                // Converting to a Map lets the next step add customFieldId to the JSON body.
                final payload = mapper.convertValue(sf, Map)

                // Carry over the custom field id of a field that already exists
                final customFieldId = existingField?.customFieldId ?: existingField?.get("customFieldId")
                if (customFieldId) {
                    payload.customFieldId = customFieldId
                }

                final response = request
                    .header("Authorization", "JWT " + config.jwt)
                    .header("Content-Type", "application/json")
                    .header(AbstractExtensionDeploy.DEPLOYMENT_TOOL_HEADER, getPluginVersion())
                    .body(payload)
                    .asString()

                // Any status other than 200 throws an AssertionError, which stops the loop, so
                // later fields are not sent.
                assert response.status == 200: "Failed to ${alreadyThere ? 'update' : 'add'} field: $sf " +
                        "(HTTP ${response.status}): ${response.body}"
            }
        }
    }
}
