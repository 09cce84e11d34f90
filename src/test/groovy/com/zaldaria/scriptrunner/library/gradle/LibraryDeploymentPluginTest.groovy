/*
 * Tests the library deployment plugin's per-environment tasks against an Elasticsearch stub and a
 * CMS stub that also serves the ingestion calls on the same port. setUp starts fresh stubs, writes
 * one script with its YAML metadata, and configures a 'staging' environment, from which the plugin
 * derives task names ending in InStaging. Tests run task actions directly, without Gradle's
 * dependency ordering, so each test calls the tasks in the order it needs.
 */
package com.zaldaria.scriptrunner.library.gradle

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.ElasticsearchStub
import stubs.GraphCmsStub

import static org.junit.jupiter.api.Assertions.*

class LibraryDeploymentPluginTest {
    @TempDir File dir
    ElasticsearchStub elastic
    GraphCmsStub cms
    Project project

    @BeforeEach
    void setUp() {
        elastic = new ElasticsearchStub().start()
        // 'secret' is the token the CMS stub accepts, matching the bearer tokens set below.
        cms = new GraphCmsStub('secret').start()
        new File(dir, 'scripts').mkdirs()
        new File(dir, 'scripts/a.groovy').text = 'println "a"'
        new File(dir, 'a.yaml').text = 'id: a\nname: Script A\nversion:\n  - code: scripts/a.groovy\n'
        project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply(DeploymentPlugin)
        DeploymentExtension deployment = project.extensions.getByType(DeploymentExtension)
        deployment.source.set('git')
        deployment.metadataFiles.from(new File(dir, 'a.yaml'))
        deployment.environments.create('staging') { EnvironmentSpecification env ->
            env.elasticSearch.url = "http://localhost:${elastic.port}"
            env.elasticSearch.indexName = 'scripts'
            env.elasticSearch.username = 'elastic'
            env.elasticSearch.password = 'pw'
            env.graphCms.baseUrl = "http://localhost:${cms.port}"
            env.graphCms.bearerToken = 'secret'
            env.ingestion.baseUrl = "http://localhost:${cms.port}"
            env.ingestion.bearerToken = 'secret'
        }
    }

    @AfterEach
    void tearDown() {
        elastic.stop()
        cms.stop()
    }

    // Runs only the task's own actions; dependsOn is not followed and there is no up-to-date
    // check.
    private void run(String name) {
        Task task = project.tasks.getByName(name)
        task.actions.each { it.execute(task) }
    }

    @Test
    void deployTasksIndexUploadAndIngestTheMetadata() {
        assertEquals(['updateGCMSInStaging', 'updateIndexInStaging', 'ingestDatabaseInStaging', 'rebuildSearchInStaging'] as Set,
                project.tasks.getByName('deployInStaging').dependsOn.findAll { it instanceof Task }*.name as Set)
        run('createIndexInStaging')
        // Seeds a stale document from the same source and one from another source; after the
        // update only the stale git document may be gone.
        elastic.indices.scripts.docs['git-stale-latest'] = [source: 'git']
        elastic.indices.scripts.docs['other-latest'] = [source: 'manual']
        run('updateIndexInStaging')
        run('updateGCMSInStaging')
        run('ingestDatabaseInStaging')
        run('rebuildSearchInStaging')

        def docs = elastic.indices.scripts.docs
        // Document ids follow source-id-latest, so script a from git becomes git-a-latest.
        assertEquals(['git-a-latest', 'other-latest'] as Set, docs.keySet())
        assertEquals('println "a"', docs['git-a-latest'].version[0].code)
        assertEquals('Script A', cms.entries.a.name)
        // The CMS stub records each call as method and path, in the order made.
        assertEquals(['POST /', 'GET /import/code', 'GET /publish/entities'], cms.calls)

        run('deleteIndexInStaging')
        assertFalse(elastic.indices.containsKey('scripts'))
    }

    @Test
    void failuresFromTheServersFailTheTasks() {
        run('createIndexInStaging')
        // A second create fails because the index already exists.
        assertThrows(Exception) { run('createIndexInStaging') }
        // Task inputs are Gradle properties, so a wrong token can still be set after
        // configuration.
        project.tasks.getByName('updateGCMSInStaging').bearerToken.set('wrong')
        assertThrows(Exception) { run('updateGCMSInStaging') }
        project.tasks.getByName('ingestDatabaseInStaging').bearerToken.set('wrong')
        assertThrows(Exception) { run('ingestDatabaseInStaging') }
    }

    @Test
    void unsetOptionalCredentialsAreNotRequired() {
        // With no password set, creating the index still works.
        project.tasks.getByName('createIndexInStaging').password.set((String) null)
        run('createIndexInStaging')
        assertTrue(elastic.indices.containsKey('scripts'))
        project.tasks.getByName('ingestDatabaseInStaging').bearerToken.set((String) null)
        // Without a bearer token the request is sent unauthenticated and the stub's 401 fails the
        // task.
        def failure = assertThrows(Exception) { run('ingestDatabaseInStaging') }
        assertTrue(failure.message.contains('status: 401'), failure.message)
    }
}
