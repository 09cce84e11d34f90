/*
 * Pushes scripted field definitions to a remote dispatcher REST endpoint, creating or updating
 * each one. The current list is fetched once with a JWT header. Each input is then matched against
 * it by uuid and sent as a PUT to its own URL or a POST to the collection.
 */
package com.zaldaria

import com.zaldaria.sr.cloud.dispatcher.model.scriptedfields.ScriptedFieldInput
import groovy.util.logging.Slf4j
import kong.unirest.Unirest

@Slf4j
class ScriptFieldDeploy extends AbstractExtensionDeploy {
    ScriptFieldDeploy(AtlassianConfiguration atlassianConfiguration) {
        super(atlassianConfiguration)
    }

    void add(List<ScriptedFieldInput> scriptFields) {
        // A null or empty list makes no request and fetches no config.
        if (scriptFields) {
            def config = getSecurityConfig()

            withSavedHeaders {
                // A null body becomes an empty list, so every field is then posted as new.
                List currentScriptFields = Unirest.get("${config.baseUrl}/sr-dispatcher/jira/rest/api/1/scripted-fields")
                        .header("Authorization", "JWT " + config.jwt)
                        .asObject(List)
                        .body ?: []

                log.debug("Scripted fields there: $currentScriptFields")

                scriptFields.each {
                    ScriptedFieldInput sf ->
                        log.debug("Scripted field to add: $sf")

                        // The list is fetched once, so fields created earlier in this loop are not
                        // in it.
                        def fieldIsAlreadyThere = currentScriptFields.any {
                            field ->
                                field.uuid == sf.uuid()
                        }

                        log.debug("What's already there: $fieldIsAlreadyThere")

                        // update an existing field, otherwise create a new one
                        def request = fieldIsAlreadyThere ?
                                Unirest.put("${config.baseUrl}/sr-dispatcher/jira/rest/api/1/scripted-fields/${sf.uuid()}") :
                                Unirest.post("${config.baseUrl}/sr-dispatcher/jira/rest/api/1/scripted-fields")

                        def response = request.header("Authorization", "JWT " + config.jwt)
                                .header("Content-Type", "application/json")
                                .header(DEPLOYMENT_TOOL_HEADER, getPluginVersion())
                                .body(sf)
                                .asString()

                        // Any status but 200, such as 201, stops the loop and leaves earlier
                        // fields deployed.
                        assert response.status == 200: "Failed to ${fieldIsAlreadyThere ? 'update' : 'add'} field: $sf (HTTP ${response.status}): ${response.body}"
                }
            }
        }
    }
}
