/*
 * Sends each YAML metadata file to the GraphCMS content API as one GraphQL upsert, keyed by the
 * file's id, with the base URL and bearer token the plugin binds from the environment's graphCms
 * settings. Any error status or GraphQL error in the answer fails the build.
 */
package com.zaldaria.scriptrunner.library.gradle.task

import groovyx.net.http.ContentTypes
import groovyx.net.http.FromServer
import groovyx.net.http.HttpBuilder

import org.apache.http.HttpHeaders
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.yaml.snakeyaml.Yaml

class UpdateGCMS extends DefaultTask {

    static final String UPSERT_MUTATION = 'mutation upsertScript($id: String!, $data: Json!) { upsertScript(where: {id: $id}, data: $data) { id } }'

    @Input final Property<String> baseUrl = project.objects.property(String)
    @Input @Optional final Property<String> bearerToken = project.objects.property(String)

    @InputFiles
    FileCollection metadataFiles

    @TaskAction
    void update() {
        def http = HttpBuilder.configure {
            request.uri = baseUrl.get()
            request.headers[HttpHeaders.AUTHORIZATION] = "Bearer ${bearerToken.getOrElse('')}".toString()
            request.contentType = ContentTypes.JSON[0]
        }
        def yaml = new Yaml()
        metadataFiles.each { file ->
            Map doc = file.withReader { yaml.load(it) }
            def answer = http.post {
                request.body = [query: UPSERT_MUTATION, variables: [id: doc.id?.toString(), data: doc]]
                response.failure { FromServer fromServer ->
                    throw new GradleException("Unexpected response http status: ${fromServer.statusCode}")
                }
            }
            if (answer?.errors) {
                throw new GradleException("GraphCMS rejected ${file.name}: ${answer.errors}")
            }
        }
    }
}
