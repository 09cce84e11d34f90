/*
 * Pushes Behaviours definitions to Jira. It resolves their field and group references, reads the
 * current Behaviours to learn which uuids exist, then updates those with PUT and creates the rest
 * with POST.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.commons.model.behaviours.Behaviours
import kong.unirest.Unirest

class BehavioursDeploy extends AbstractExtensionDeploy {

    BehavioursDeploy(AtlassianConfiguration atlassianConfiguration) {
        super(atlassianConfiguration)
    }

    /**
     * Adds any Behaviours definitions to Jira
     * @param behaviours
     */
    void add(List<Behaviours> behaviours) {
        // A null or empty list is a no-op, so no resolver or network calls happen.
        if (!behaviours) return
        // resolve any component fields using the field/group name or id
        def resolver = new AtlassianIdResolver(atlassianConfiguration)
        def resolvedBehaviours = behaviours.collect { resolver.resolveBehaviourMappings(it) }
        def config = getSecurityConfig()
        BehavioursDeploy.withSavedHeaders {
            def behavioursURL = "${config.baseUrl}/sr-dispatcher/jira/rest/api/1/behaviours"
            def currentBehaviours = Unirest.get(behavioursURL).header('Authorization', 'JWT ' + config.jwt).asObject(List).body
            // Only the uuids are kept. For example, a uuid already present here is sent as a PUT
            // to behavioursURL/uuid.
            def existingBehaviourUuids = currentBehaviours.collect { it.uuid }
            def responses = resolvedBehaviours.collect { behaviour ->
                // update the Behaviours that already exist, create the rest
                if (existingBehaviourUuids.contains(behaviour.uuid())) {
                    return Unirest.put("${behavioursURL}/${behaviour.uuid()}").header('Authorization', 'JWT ' + config.jwt)
                            .header("Content-Type", "application/json").body(behaviour).asString()
                }
                return Unirest.post(behavioursURL).header('Authorization', 'JWT ' + config.jwt)
                        .header("Content-Type", "application/json").body(behaviour).asString()
            }
            // All requests finish before this check. Any non-200 status, even 201, fails, but
            // writes that already succeeded stay applied.
            assert responses.every { it.status == 200 }, 'Some Behaviours failed to create or update'
        }
    }


}
