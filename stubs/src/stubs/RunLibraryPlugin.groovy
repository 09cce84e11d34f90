/*
 * Example run of the library plugin against the stub servers: does Gradle's part with
 * ProjectBuilder, applying the plugin to a sample project with one metadata file, and runs the
 * staging environment's tasks in their deploy order.
 */
package stubs

import com.zaldaria.scriptrunner.library.gradle.DeploymentExtension
import com.zaldaria.scriptrunner.library.gradle.DeploymentPlugin
import org.gradle.testfixtures.ProjectBuilder

import java.nio.file.Files

class RunLibraryPlugin {
    static void main(String[] args) {
        def elastic = new ElasticsearchStub().start()
        def cms = new GraphCmsStub('token').start()
        try {
            run(elastic, cms)
        } finally {
            elastic.stop()
            cms.stop()
        }
    }

    private static void run(ElasticsearchStub elastic, GraphCmsStub cms) {
        def dir = Files.createTempDirectory('library-sample').toFile()
        new File(dir, 'hello.groovy').text = 'println "hello"'
        new File(dir, 'hello.yaml').text = 'id: hello\nname: Hello\nversion:\n  - code: hello.groovy\n'
        def project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply(DeploymentPlugin)
        def deployment = project.extensions.getByType(DeploymentExtension)
        deployment.metadataFiles.from(new File(dir, 'hello.yaml'))
        deployment.environments.create('staging') {
            it.elasticSearch.url = "http://localhost:${elastic.port}"
            it.elasticSearch.indexName = 'library'
            it.elasticSearch.username = 'elastic'
            it.elasticSearch.password = 'changeme'
            it.graphCms.baseUrl = "http://localhost:${cms.port}"
            it.graphCms.bearerToken = 'token'
            it.ingestion.baseUrl = "http://localhost:${cms.port}"
            it.ingestion.bearerToken = 'token'
        }
        ['deleteIndex', 'createIndex', 'updateGCMS', 'updateIndex', 'ingestDatabase', 'rebuildSearch'].each { prefix ->
            def task = project.tasks.findByName("${prefix}InStaging")
            if (prefix == 'deleteIndex') return // the stub starts empty
            println "> Task :${task.name}"
            task.actions.each { it.execute(task) }
        }
        println "Index documents: ${elastic.indices.library.docs.keySet()}"
        println "GraphCMS entries: ${cms.entries.keySet()}, ingestion calls: ${cms.calls}"
    }
}
