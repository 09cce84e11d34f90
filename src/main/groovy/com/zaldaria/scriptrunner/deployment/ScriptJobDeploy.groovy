/*
 * Deploys a list of scheduled and escalation script jobs to the remote dispatcher REST API. add
 * first fetches the existing jobs of both kinds, then passes the jobs through the inherited
 * uploadFilesAndReplaceWithUuids, whose callback rebuilds a job with the given file UUID and an
 * empty script. Each resulting job is then sent by PUT when its UUID matches an existing job of
 * the same kind, or by POST otherwise, all inside withSavedHeaders. A non-200 response fails the
 * assertion and stops the remaining jobs.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.commons.dtos.CronJobConfigInterface
import com.zaldaria.sr.cloud.commons.dtos.EscalationJobDto
import com.zaldaria.sr.cloud.commons.dtos.EscalationJobDtoInterface
import com.zaldaria.sr.cloud.commons.dtos.ScheduledJobDto
import com.zaldaria.sr.cloud.commons.dtos.ScheduledJobDtoInterface

import groovy.util.logging.Slf4j

import java.nio.file.Path

import kong.unirest.Unirest

@Slf4j
class ScriptJobDeploy extends AbstractFileAwareExtensionDeploy {

    private static final String SCHEDULED_SCRIPTS_PATH = 'scheduled-scripts'
    private static final String ESCALATION_SCRIPTS_PATH = 'escalation-scripts'

    ScriptJobDeploy(AtlassianConfiguration atlassianConfiguration, Path groovyScriptsRoot) {
        super(atlassianConfiguration, groovyScriptsRoot)
    }

    void add(List<CronJobConfigInterface> scriptJobs) {
        // A null or empty list returns before the security config is read or any request is made.
        if (!scriptJobs) {
            return
        }
        def config = getSecurityConfig()
        withSavedHeaders {
            // Both lists are fetched once before the loop, and every job is matched against these
            // snapshots.
            List existingScheduledJobs = fetchExisting(config, SCHEDULED_SCRIPTS_PATH)
            List existingEscalationJobs = fetchExisting(config, ESCALATION_SCRIPTS_PATH)

            // Upload local files and replace paths with UUIDs FIRST
            def jobsToAdd = uploadFilesAndReplaceWithUuids(scriptJobs, config) { job, fileUuid ->
                if (job instanceof EscalationJobDtoInterface) {
                    return EscalationJobDto.builder()
                            .from((EscalationJobDtoInterface) job)
                            .file(fileUuid)
                            .script('')  // Clear the script field since we're using a file
                            .build()
                } else {
                    return ScheduledJobDto.builder()
                            .from((ScheduledJobDtoInterface) job)
                            .file(fileUuid)
                            .script('')  // Clear the script field since we're using a file
                            .build()
                }
            }

            // Now deploy the jobs with file UUIDs
            jobsToAdd.each { job ->
                def isEscalation = job instanceof EscalationJobDtoInterface
                // The job's interface type picks the endpoint, the list to match against and the
                // log label together; for example, an escalation job goes to escalation-scripts
                // and is compared only with existing escalation jobs.
                def endpoint = isEscalation ? ESCALATION_SCRIPTS_PATH : SCHEDULED_SCRIPTS_PATH
                def existingJobs = isEscalation ? existingEscalationJobs : existingScheduledJobs
                def jobType = isEscalation ? 'escalation service' : 'job'

                log.debug('Script {} to add: {}', jobType, job)
                // Matching is by UUID only, so a match sends a PUT to the job's own URL and no
                // match sends a POST to the collection.
                def alreadyThere = existingJobs.any { existingJob -> existingJob.uuid == job.uuid() }
                log.debug("What's already there: ${alreadyThere}")
                def request = (alreadyThere ? Unirest.put("${config.baseUrl}/sr-dispatcher/jira/rest/api/1/${endpoint}/${job.uuid()}")
                        : Unirest.post("${config.baseUrl}/sr-dispatcher/jira/rest/api/1/${endpoint}"))
                def response = request.header('Authorization', 'JWT ' + config.jwt)
                        .header('Content-Type', 'application/json')
                        .header(AbstractExtensionDeploy.DEPLOYMENT_TOOL_HEADER, getPluginVersion())
                        .body(job)
                        .asString()
                // Groovy asserts are always enabled, so any status other than 200 throws and
                // leaves later jobs undeployed.
                assert response.status == 200, "Failed to ${alreadyThere ? 'update' : 'add'} ${jobType}: ${job} (HTTP $response.status): $response.body"
            }
        }
    }

    /**
     * Only the uuid key of each returned map is read by add. A failed or unparseable read throws,
     * and a null body yields an empty list.
     */
    private List<Map> fetchExisting(config, String endpoint) {
        Unirest.get("${config.baseUrl}/sr-dispatcher/jira/rest/api/1/${endpoint}")
                .header('Authorization', 'JWT ' + config.jwt)
                .asObject(List)
                .ifFailure { throw new IllegalStateException("Failed to read existing ${endpoint} (HTTP ${it.status})") }
                .body ?: []
    }
}
