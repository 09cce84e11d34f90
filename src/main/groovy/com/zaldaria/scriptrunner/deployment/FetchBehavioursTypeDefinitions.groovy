/*
 * Gradle task that downloads the Behaviours TypeScript type definitions from the configured
 * instance and stores them as a project source file. When run, it takes the base URL and JWT from
 * the deployment security config and sends a GET with a JWT Authorization header. This happens
 * inside AbstractExtensionDeploy.withSavedHeaders. It writes the response body to outputFile, or
 * fails the build on any status other than 200.
 */
package com.zaldaria.scriptrunner.deployment

import groovy.util.logging.Slf4j
import kong.unirest.HttpResponse
import kong.unirest.Unirest
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Fetches Behaviours TypeScript type definitions from the ScriptRunner instance and saves
 * them to src/main/typescript/behaviours.d.ts.
 */
@Slf4j
abstract class FetchBehavioursTypeDefinitions extends DefaultTask {

    @Input
    Provider<AtlassianConfiguration> atlassianConfiguration

    @OutputFile
    File outputFile = project.layout.projectDirectory
            .file('src/main/typescript/behaviours.d.ts')
            .asFile

    FetchBehavioursTypeDefinitions() {
        group = 'build'
        description = 'Fetches Behaviours TypeScript type definitions from the ScriptRunner instance'
    }

    @TaskAction
    void fetch() {
        // The empty anonymous subclass exists only to reach securityConfig, which supplies baseUrl
        // and jwt below; get() resolves the provider when the task runs, not when it is
        // configured.
        AbstractExtensionDeploy.SecurityConfig config = new AbstractExtensionDeploy(atlassianConfiguration.get()) {}.securityConfig

        AbstractExtensionDeploy.withSavedHeaders {
            def typeDefUrl = "${config.baseUrl}/sr-dispatcher/jira/admin/token/behaviours/typescript"
            log.info("Fetching Behaviours type definitions from: ${typeDefUrl}")

            HttpResponse response = Unirest.get(typeDefUrl)
                    .header('Authorization', 'JWT ' + config.jwt)
                    .asString()

            // Any status other than exactly 200, including other 2xx codes, fails the task with
            // the body in the message, leaving any existing file untouched.
            if (response.status != 200) {
                throw new RuntimeException(
                        "Failed to fetch Behaviours type definitions (HTTP ${response.status}): ${response.body}")
            }

            // mkdirs creates src/main/typescript when absent; assigning text then replaces the
            // whole file rather than appending.
            outputFile.parentFile.mkdirs()
            outputFile.text = response.body
            log.info("Behaviours type definitions written to: ${outputFile.absolutePath}")
        }
    }
}
