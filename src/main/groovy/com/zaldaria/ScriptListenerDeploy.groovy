/*
 * Replaces the dispatcher's whole script-event listener list with one PUT. The current list is
 * fetched, entries sharing a UUID with an incoming listener are dropped, the incoming listeners
 * are appended, and the merged list is sent back, so stored listeners absent from the input are
 * kept.
 */
package com.zaldaria

import com.zaldaria.sr.cloud.commons.model.ScriptEventConfigInput
import groovy.util.logging.Slf4j
import kong.unirest.Unirest

@Slf4j
class ScriptListenerDeploy extends AbstractExtensionDeploy {
    ScriptListenerDeploy( AtlassianConfiguration atlassianConfiguration ) {
        super( atlassianConfiguration )
    }

    void add( List<ScriptEventConfigInput> listeners ) {
        def config = getSecurityConfig()
        // These UUIDs mark the stored listeners that the incoming ones replace.
        def uuidsToCreate = listeners*.uuid()
        withSavedHeaders {
            def allListeners = Unirest.get( "${ config.baseUrl }/sr-dispatcher/jira/admin/token/scriptevents" )
                    .header( 'Authorization', 'JWT ' + config.jwt )
                    .asObject( Map )
                    .body.values
                    // We're going to update anything with the same UUID; otherwise they're going to be duplicates
                    .findAll { extantListener -> !uuidsToCreate.contains( extantListener.uuid ) }

            // Incoming listeners go at the end, so a replaced listener moves to the end of the
            // list.
            allListeners.addAll( listeners )

            def response = Unirest.put( "${ config.baseUrl }/sr-dispatcher/jira/admin/token/scriptevents" )
                    .header( 'Authorization', 'JWT ' + config.jwt )
                    .header( 'Content-Type', 'application/json' )
                    .header( DEPLOYMENT_TOOL_HEADER, getPluginVersion() )
                    .body( allListeners )
                    .asString()
            def status = response.status
            // Any status other than 200 fails the assertion.
            assert status == 200: "Failed to add listeners: $listeners"
        }
    }
}
