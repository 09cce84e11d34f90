/*
 * Gradle task that reads src/main/resources/extensions.yaml and hands selected entries to per-kind
 * deployers. run splits the task's own name into an extension kind and a configuration name, loads
 * the YAML with a mapper given the src/main/groovy path, then routes to the private deploy
 * methods. Each of these filters one list from Extensions, prints the chosen names and passes them
 * to a new deployer built from the resolved AtlassianConfiguration. The value "all" is a wildcard
 * for both the kind and the filter.
 */
package com.zaldaria

import com.zaldaria.schema.Extensions
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.TaskAction

abstract class DeploymentTask extends DefaultTask {
    /**
     * As a filter value it matches every entry; as a kind it runs all five deployments.
     */
    private static final String ALL = "all"

    @Input
    Provider<AtlassianConfiguration> atlassianConfiguration

    /**
     * These input annotations make Gradle treat edits to the YAML or to anything under src/main as
     * changed inputs for this task.
     */
    @InputFile
    RegularFile extensionsYaml = project.layout.projectDirectory.file('src/main/resources/extensions.yaml')
    @InputDirectory
    Directory projectSources = project.layout.projectDirectory.dir('src/main')

    DeploymentTask() {
        group = 'deployment'
    }

    @TaskAction
    void run() {
        // Task names have the form deploy-<type>-<configuration name>
        def matcher = getName() =~ "deploy-(.*?)-(.*)"
        def type = null
        def configurationName = null
        // The type group is lazy, so "deploy-scriptField-a-b" gives type "scriptField" and name
        // "a-b". "deploy-all" has no second hyphen, so it fails the match and reaches the next
        // branch.
        if (matcher.find()) {
            type = matcher.group(1)
            configurationName = matcher.group(2)
        } else if (getName() == 'deploy-all') {
            type = ALL
        } else {
            throw new IllegalArgumentException("Unknown task name: $name")
        }
        def objectMapper = YamlObjectMapperProvider.strict(projectSources.dir('groovy').asFile.toPath())
        def extensions = objectMapper.readValue(extensionsYaml.asFile, Extensions)

        if (type == 'listener') {
            deployListeners(extensions, configurationName)
        } else if (type == 'scriptField') {
            deployFields(extensions, configurationName)
        } else if (type == 'job') {
            deployJobs(extensions, configurationName)
        } else if (type == 'behaviour') {
            deployBehaviours(extensions, configurationName)
        } else if (type == 'workflow') {
            // The workflow name is taken from the task description with the plugin's prefix
            // removed. The name segment is used only when it is "all", as in deploy-workflow-all.
            def workflowName = configurationName == ALL ? ALL : getDescription().replace(DeploymentPlugin.WORKFLOW_TASK_DESCRIPTION_PREFIX, '')
            deployWorkflows(extensions, workflowName)
        } else if (type == ALL) {
            deployListeners(extensions, type)
            deployFields(extensions, type)
            deployJobs(extensions, type)
            deployBehaviours(extensions, type)
            deployWorkflows(extensions, type)
        } else {
            throw new IllegalArgumentException("Unknown deployment type: $type")
        }
    }

    /**
     * When nothing matches, an empty list is still printed and passed to the deployer.
     */
    private void deployFields(Extensions extensions, String name) {
        def exts = extensions.scriptFields.findAll {name == ALL || it.name() == name }
        println "Deploying script fields: ${exts*.name()}."
        new ScriptFieldDeploy(atlassianConfiguration.get()).add(exts)
    }

    /**
     * Listeners match on description, so the task's name segment must equal it exactly.
     */
    private void deployListeners(Extensions extensions, String description) {
        def listeners = extensions.listeners.findAll {description == ALL || it.description() == description }
        println "Deploying listeners: ${listeners*.description()}."
        new ScriptListenerDeploy(atlassianConfiguration.get()).add(listeners)
    }

    private void deployJobs(Extensions extensions, String name) {
        def jobs = extensions.jobs.findAll {name == ALL || it.name() == name }
        println "Deploying script jobs: ${jobs*.name()}."
        new ScriptJobDeploy(atlassianConfiguration.get()).add(jobs)
    }

    private void deployBehaviours(Extensions extensions, String name) {
        def behaviours = extensions.behaviours.findAll {name == ALL || it.name() == name }
        println "Deploying behaviours: ${behaviours*.name()}."
        new BehavioursDeploy(atlassianConfiguration.get()).add(behaviours )
    }

    private void deployWorkflows(Extensions extensions, String name) {
        // Workflows match on a name property rather than a name() call.
        def workflows = extensions.workflows.findAll {name == ALL || it.name == name }
        println "Deploying workflows: ${workflows*.name}."
        new WorkflowDeploy(atlassianConfiguration.get()).add(workflows)
    }
}
