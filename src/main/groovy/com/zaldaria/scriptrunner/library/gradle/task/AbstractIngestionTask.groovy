/*
 * Base for Gradle tasks that send one authenticated GET request to a service and fail the build on
 * an error status. The base URL and bearer token come from task properties, and each subclass
 * supplies only the path.
 */
package com.zaldaria.scriptrunner.library.gradle.task

import groovyx.net.http.ContentTypes
import groovyx.net.http.FromServer
import groovyx.net.http.HttpBuilder

import org.apache.http.HttpHeaders
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

abstract class AbstractIngestionTask extends DefaultTask {
    @Input final Property<String> baseUrl = project.objects.property(String)
    @Input @Optional final Property<String> bearerToken = project.objects.property(String)

    @Internal
    protected abstract String getUrlPath()

    @TaskAction
    void ingest() {
        HttpBuilder.configure {
            request.uri = baseUrl.get()
            request.headers[HttpHeaders.AUTHORIZATION] = "Bearer ${bearerToken.getOrElse('')}"
            request.accept = ContentTypes.ANY
        }.get {
            request.uri.path = urlPath

            // A 404, for example, fails the task with "Unexpected response http status: 404"; a
            // successful body is not read.
            response.failure { FromServer fromServer ->
                throw new GradleException("Unexpected response http status: ${fromServer.statusCode}")
            }
        }
    }
}
