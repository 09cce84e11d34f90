/*
 * Registers a "deployment" extension and, for each environment it holds, creates a set of tasks
 * bound to that environment's settings. Three factory methods share one pattern: create the task
 * under an environment-suffixed name, wire its properties to the environment's settings, assign
 * the environment's group, run the environment's own task actions, then run the caller's extra
 * configuration. The orderings between tasks use mustRunAfter, which orders tasks only when both
 * are already scheduled. The deploy task is what actually pulls tasks into the build, through its
 * four dependencies.
 */
package com.zaldaria.scriptrunner.library.gradle

import com.zaldaria.scriptrunner.library.gradle.task.AbstractElasticSearchTask
import com.zaldaria.scriptrunner.library.gradle.task.AbstractIngestionTask
import com.zaldaria.scriptrunner.library.gradle.task.CreateElasticSearchIndex
import com.zaldaria.scriptrunner.library.gradle.task.DeleteElasticSearchIndex
import com.zaldaria.scriptrunner.library.gradle.task.IngestDatabase
import com.zaldaria.scriptrunner.library.gradle.task.RebuildSearch
import com.zaldaria.scriptrunner.library.gradle.task.UpdateElasticSearchIndex
import com.zaldaria.scriptrunner.library.gradle.task.UpdateGCMS
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

/**
 * Groups together all the tasks required to deploy content to a GraphCMS content source with an ElasticSearch index.
 * <p>
 * The "deployment" extension declares one or more environments. For every environment the following
 * tasks are created, each named after its prefix followed by "In" and the capitalized environment name
 * (for example <code>updateGCMSInDevelopment</code>):
 * <ul>
 *   <li>updateGCMS</li>
 *   <li>deleteIndex</li>
 *   <li>createIndex (runs after deleteIndex)</li>
 *   <li>updateIndex (runs after createIndex)</li>
 *   <li>ingestDatabase (runs after updateIndex)</li>
 *   <li>rebuildSearch (runs after ingestDatabase)</li>
 *   <li>deploy, which depends on updateGCMS, updateIndex, ingestDatabase and rebuildSearch</li>
 * </ul>
 * <p>
 * All tasks of an environment are put in the task group "&lt;Environment&gt; deployment".
 */
class DeploymentPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        // The extension must exist before the tasks are wired, because configureDeploymentTasks
        // reads its environments container and its shared settings.
        def extension = project.extensions.create('deployment', DeploymentExtension, project)
        configureDeploymentTasks(project, extension)
    }

    private void configureDeploymentTasks(final Project project, DeploymentExtension extension) {
        // The callback fires per environment, so each declared environment gets its own task set
        // with names that never clash across environments.
        extension.environments.all { EnvironmentSpecification environment ->
            def updateGraphCMS = addUpdateGCMSTask(project, 'updateGCMS', environment, UpdateGCMS) {
                // This reads the extension's metadataFiles at the moment this environment's tasks
                // are created, not when the task runs.
                it.metadataFiles = extension.metadataFiles
            }

            def deleteIndex = addElasticSearchTask(project, 'deleteIndex', environment, DeleteElasticSearchIndex)

            def createIndex = addElasticSearchTask(project, 'createIndex', environment, CreateElasticSearchIndex) {
                it.mustRunAfter deleteIndex
            }

            def updateIndex = addElasticSearchTask(project, 'updateIndex', environment, UpdateElasticSearchIndex) {
                it.mustRunAfter createIndex
                it.source.set extension.source
                it.metadataFiles = extension.metadataFiles
            }

            def ingestDatabase = addIngestTask(project, 'ingestDatabase', environment, IngestDatabase) {
                it.mustRunAfter updateIndex
            }

            def rebuildSearch = addIngestTask(project, 'rebuildSearch', environment, RebuildSearch) {
                it.mustRunAfter ingestDatabase
            }

            // Deploy has no actions of its own. Running deployInStaging schedules the four tasks,
            // and the mustRunAfter links order them; deleteIndex and createIndex join only if
            // requested separately.
            project.tasks.create(taskName('deploy', environment), DefaultTask) {
                it.dependsOn updateGraphCMS, updateIndex, ingestDatabase, rebuildSearch
                setDeploymentTaskGroup it, environment
            }
        }
    }

    /**
     * Settings are applied in a fixed order: connection properties, group, then the environment's
     * ElasticSearch task actions, and finally the caller's configuration. Later steps can
     * therefore override earlier ones.
     */
    protected <T extends AbstractElasticSearchTask> T addElasticSearchTask(Project project, String namePrefix, EnvironmentSpecification environment, Class<T> taskType, Action<? super T> configuration = {}) {
        def task = project.tasks.create(taskName(namePrefix, environment), taskType) { task ->
            task.url.set environment.elasticSearch.urlProperty
            task.indexName.set environment.elasticSearch.indexNameProperty
            task.username.set environment.elasticSearch.usernameProperty
            task.password.set environment.elasticSearch.passwordProperty
            setDeploymentTaskGroup task, environment
            // These actions run after url, index name and credentials are set, so an action can
            // replace those values.
            environment.elasticSearch.taskActions.all { Action action -> action.execute task }
        }
        configuration.execute task
        task
    }

    /**
     * Works like addElasticSearchTask, but binds base URL and bearer token from the environment's
     * ingestion settings.
     */
    protected <T extends AbstractIngestionTask> T addIngestTask(Project project, String namePrefix, EnvironmentSpecification environment, Class<T> taskType, Action<? super T> configuration = {}) {
        def task = project.tasks.create(taskName(namePrefix, environment), taskType) { task ->
            task.baseUrl.set environment.ingestion.baseUrlProperty
            task.bearerToken.set environment.ingestion.bearerTokenProperty
            setDeploymentTaskGroup task, environment
            // skip the task when no base URL is configured
            task.onlyIf { task.baseUrl.present }
            environment.ingestion.taskActions.all { Action action -> action.execute task }
        }
        configuration.execute task
        task
    }

    /**
     * Works like addIngestTask, but binds its settings from the environment's graphCms section.
     */
    protected <T extends UpdateGCMS> T addUpdateGCMSTask(Project project, String namePrefix, EnvironmentSpecification environment, Class<T> taskType, Action<? super T> configuration = {}) {
        def task = project.tasks.create(taskName(namePrefix, environment), taskType) { task ->
            task.baseUrl.set environment.graphCms.baseUrlProperty
            task.bearerToken.set environment.graphCms.bearerTokenProperty
            setDeploymentTaskGroup task, environment
            // skip the task when no base URL is configured
            task.onlyIf { task.baseUrl.present }
            environment.graphCms.taskActions.all { Action action -> action.execute task }
        }
        configuration.execute task
        task
    }

    protected void setDeploymentTaskGroup(Task task, EnvironmentSpecification environment) {
        // For an environment named "staging", the group is "Staging deployment".
        task.group = "${environment.name.capitalize()} deployment"
    }

    /**
     * For the prefix "deleteIndex" and the environment "production", the name is
     * "deleteIndexInProduction". Only the first letter of the name is upper-cased.
     */
    protected String taskName(String prefix, EnvironmentSpecification environment) {
        "${prefix}In${environment.name.capitalize()}"
    }

}
