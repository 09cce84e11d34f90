/*
 * Pushes scheduled script jobs to the dispatcher's scheduled-scripts REST endpoint, updating jobs
 * whose UUID already exists there and creating the rest. The existing list is fetched once per
 * call inside withSavedHeaders, and every request uses the base URL and JWT from the inherited
 * security config.
 */
package com.zaldaria

import com.zaldaria.sr.cloud.commons.dtos.ScheduledJobDtoInterface
import groovy.util.logging.Slf4j
import kong.unirest.Unirest

@Slf4j
class ScriptJobDeploy extends AbstractExtensionDeploy {
    ScriptJobDeploy( AtlassianConfiguration atlassianConfiguration ) {
        super( atlassianConfiguration )
    }

    void add( List<ScheduledJobDtoInterface> scriptJobs ) {
        // A null or empty list returns before any config is read or request is sent.
        if ( !scriptJobs ) {
            return
        }
        def config = getSecurityConfig()
        withSavedHeaders {
            // A failed read stops the deploy; a null body falls back to an empty list, so every job
            // is then posted as new.
            List existingJobs = Unirest.get( "${ config.baseUrl }/sr-dispatcher/jira/rest/api/1/scheduled-scripts" )
                    .header( 'Authorization', 'JWT ' + config.jwt )
                    .asObject( List )
                    .ifFailure { throw new IllegalStateException( "Failed to read existing jobs (HTTP ${ it.status })" ) }
                    .body ?: []
            log.debug( "Script jobs there: $existingJobs" )
            scriptJobs.each { job ->
                log.debug( "Script job to add: $job" )
                // Matching compares each existing entry's uuid property with the job's uuid()
                // method.
                def alreadyThere = existingJobs.any { existingJob -> existingJob.uuid == job.uuid() }
                log.debug( "What's already there: $alreadyThere" )
                // Existing jobs are updated in place, new ones are created
                def request = alreadyThere ?
                        Unirest.put( "${ config.baseUrl }/sr-dispatcher/jira/rest/api/1/scheduled-scripts/${ job.uuid() }" ) :
                        Unirest.post( "${ config.baseUrl }/sr-dispatcher/jira/rest/api/1/scheduled-scripts" )
                def response = request
                        .header( 'Authorization', 'JWT ' + config.jwt )
                        .header( 'Content-Type', 'application/json' )
                        .header( DEPLOYMENT_TOOL_HEADER, getPluginVersion() )
                        .body( job )
                        .asString()
                // Only 200 counts as success; any other status fails the assertion and stops the
                // remaining jobs, while jobs already sent stay saved.
                assert response.status == 200: "Failed to ${alreadyThere ? 'update' : 'add'} job: $job (HTTP $response.status): $response.body"
            }
        }
    }
}
