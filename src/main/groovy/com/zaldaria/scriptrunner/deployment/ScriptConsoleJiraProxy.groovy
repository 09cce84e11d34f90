/*
 * Runs Groovy scripts on a Jira instance through the ScriptRunner script console and hands back
 * their results, mainly to make Jira REST GETs from the server side. The get methods send a fixed
 * script that fetches the given URL and parses its JSON. request submits that script
 * asynchronously with the JWT from the shared security config, then pollForExecutionResult queries
 * the result endpoint until the run finishes. A non-202 submit, a missing execution id, a script
 * exception, a null result, an unexpected poll status or a timeout each end in a RuntimeException.
 */
package com.zaldaria.scriptrunner.deployment

import java.util.concurrent.TimeUnit

import groovy.util.logging.Slf4j
import kong.unirest.Unirest

/**
 * Proxies Jira REST GETs through the ScriptRunner script console.
 *
 * Flow: POST script to /sr-dispatcher/jira/admin/token/execute (async → executionId), poll
 * /sr-dispatcher/jira/admin/token/run-now-result (202 = pending → 200 = done).
 */
@Slf4j
class ScriptConsoleJiraProxy {

    /**
     * Polls are spaced 2 seconds apart, so 33 of them give the 66 seconds reported in the timeout
     * message.
     */
    private static final int POLL_LIMIT = 33
    private static final int POLL_INTERVAL_SECONDS = 2
    /**
     * This runs on the server, where it reads the URL from the params map it receives as config.
     * It returns the parsed JSON as the execution result.
     */
    private static final String PROXY_GET_SCRIPT = '''
        new groovy.json.JsonSlurper().parseText(Unirest.get(config.url as String).asString().body)
        '''.stripIndent()

    private final AbstractExtensionDeploy.SecurityConfig securityConfig

    ScriptConsoleJiraProxy(AbstractExtensionDeploy.SecurityConfig securityConfig) {
        this.securityConfig = securityConfig
    }

    /**
     * Performs a Jira REST GET through the script console and returns the parsed JSON body.
     */
    def get(String path) {
        log.debug("Proxying Jira GET '{}' via ScriptRunner script console", path)
        // Passing Object leaves the parsed JSON untyped, for example a Map or a List.
        return request(PROXY_GET_SCRIPT, [url: path], Object)
    }

    <T> T get(String path, Class<T> returnType) {
        return request(PROXY_GET_SCRIPT, [url: path], returnType)
    }

    /**
     * Submits {@code script} via the script console, polls until it completes, and returns the
     * result.
     */
    <T> T request(String script, Map<String, String> config, Class<T> returnType) {
        def submitResponse = Unirest.post("${securityConfig.baseUrl}/sr-dispatcher/jira/admin/token/execute")
                .header("Authorization", "JWT " + securityConfig.jwt)
                .header("Content-Type", "application/json")
                .header("async-execution", "true")
                .body([script: script, params: config])
                .asObject(Map)

        // The asynchronous submit is expected to answer 202 with an execution id; any other
        // status, even 200, counts as failure.
        if (submitResponse.status != 202) {
            throw new RuntimeException("Failed to submit script-console proxy for '${script}'. Status: ${submitResponse.status}, body: ${submitResponse.body}")
        }

        String executionId = submitResponse.body?.executionId
        if (!executionId) {
            throw new RuntimeException("script-console proxy for '${script}' returned no executionId")
        }

        Map executionResult = pollForExecutionResult(executionId, script)
        if (executionResult.exception) {
            throw new RuntimeException("script-console proxy for '${script}' threw: ${executionResult.exception}")
        }
        // A script that legitimately returns null is also reported as an error.
        if (executionResult.result == null) {
            throw new RuntimeException("script-console proxy for '${script}' returned no result. Logs: ${executionResult.logs}")
        }
        return JacksonObjectMapperProvider.get().convertValue(executionResult.result, returnType)
    }

    private Map pollForExecutionResult(String executionId, String script) {
        def resultUrl = "${securityConfig.baseUrl}/sr-dispatcher/jira/admin/token/run-now-result"
        for (int attempt = 0; attempt < POLL_LIMIT; attempt++) {
            def response = Unirest.get(resultUrl)
                    .header("Authorization", "JWT " + securityConfig.jwt)
                    .queryString("executionId", executionId)
                    .asObject(Map)
            // 200 carries the finished run's map with exception, result and logs. 202 means the
            // script is still running, so the loop sleeps and retries; any other status aborts at
            // once.
            if (response.status == 200) {
                return response.body
            }
            if (response.status != 202) {
                throw new RuntimeException("Unexpected status ${response.status} polling for proxied Jira REST API call via script '${script}' (executionId=${executionId})")
            }
            TimeUnit.SECONDS.sleep(POLL_INTERVAL_SECONDS)
        }
        throw new RuntimeException("Timed out polling for proxied Jira REST API call via script '${script}' (executionId=${executionId}) after ${POLL_LIMIT * POLL_INTERVAL_SECONDS}s")
    }
}
