/*
 * Deploys ScriptRunner extensions from src/main/resources/extensions.yaml as a Gradle task whose
 * own name and description choose what to send. resolveTask turns that name and description into
 * an extension type and a configuration name. run then reads the YAML with a strict mapper rooted
 * at the Groovy scripts folder and passes the matching entries to the deployer for that type. It
 * adds up the number of entries selected and reports the outcome to analytics in a finally block.
 * A plugin version check starts before deployment and its warning is printed only after a
 * successful run.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.schema.Extensions

import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

abstract class DeploymentTask extends DefaultTask {

    /**
     * Has two uses: it is the type returned for deploy-all, and it is the configuration name that
     * makes each deploy method take every entry of its type.
     */
    private static final String ALL = 'all'

    @Input
    Provider<AtlassianConfiguration> atlassianConfiguration

    @InputFile
    RegularFile extensionsYaml =
            project.layout.projectDirectory.file('src/main/resources/extensions.yaml')

    @InputDirectory
    Directory projectSources = project.layout.projectDirectory.dir('src/main')

    DeploymentTask() {
        group = 'deployment'
    }

    @Internal
    Path getGroovyScriptsRoot() {
        projectSources.dir('groovy').asFile.toPath()
    }

    /**
     * Returns a map with keys type and configurationName. For example, a task named
     * 'deploy-job-nightly' whose description is the job description prefix followed by 'Nightly
     * Cleanup' gives type 'job' and configurationName 'Nightly Cleanup'. The name 'deploy-job-all'
     * gives configurationName 'all'.
     */
    static Map<String, String> resolveTask(String taskName, String taskDescription) {
        if (taskName == 'deploy-all') {
            return [type: ALL, configurationName: null]
        }

        def typeEntries = [
                [taskPrefix: 'deploy-console-script-', descPrefix: DeploymentPlugin.CONSOLE_SCRIPT_TASK_DESCRIPTION_PREFIX, type: 'console-script'],
                [taskPrefix: 'deploy-script-variable-', descPrefix: DeploymentPlugin.SCRIPT_VARIABLE_TASK_DESCRIPTION_PREFIX, type: 'script-variable'],
                [taskPrefix: 'deploy-script-manager-', descPrefix: DeploymentPlugin.SCRIPT_MANAGER_TASK_DESCRIPTION_PREFIX, type: 'script-manager'],
                [taskPrefix: 'deploy-scriptField-', descPrefix: DeploymentPlugin.SCRIPT_FIELD_TASK_DESCRIPTION_PREFIX, type: 'scriptField'],
                [taskPrefix: 'deploy-behaviour-', descPrefix: DeploymentPlugin.BEHAVIOUR_TASK_DESCRIPTION_PREFIX, type: 'behaviour'],
                [taskPrefix: 'deploy-workflow-', descPrefix: DeploymentPlugin.WORKFLOW_TASK_DESCRIPTION_PREFIX, type: 'workflow'],
                [taskPrefix: 'deploy-listener-', descPrefix: DeploymentPlugin.LISTENER_TASK_DESCRIPTION_PREFIX, type: 'listener'],
                [taskPrefix: 'deploy-job-', descPrefix: DeploymentPlugin.JOB_TASK_DESCRIPTION_PREFIX, type: 'job'],
        ]

        // The first entry whose task prefix begins the name wins. A name that matches none of the
        // prefixes makes the task fail here.
        def matched = typeEntries.find { taskName.startsWith(it.taskPrefix) }
        if (!matched) throw new IllegalArgumentException("Unknown task name: $taskName")

        // The configuration name is taken from the task description, after the type's description prefix
        def suffix = taskName.substring(matched.taskPrefix.length())
        // For a non-'all' suffix the description must begin with the type's description prefix,
        // because substring only drops that many characters and does not check them.
        def configurationName = suffix == ALL
                ? ALL
                : taskDescription.substring(matched.descPrefix.length())

        return [type: matched.type, configurationName: configurationName]
    }

    @TaskAction
    void run() {
        // Starting the check here lets it run while deployment happens. It is awaited only if
        // deployment does not throw.
        def versionCheck = PluginVersionChecker.startCheck()

        def resolved = resolveTask(name, description)
        def type = resolved.type
        def configurationName = resolved.configurationName
        def objectMapper = YamlObjectMapperProvider.strict(groovyScriptsRoot)
        def extensions = objectMapper.readValue(extensionsYaml.asFile, Extensions)

        // Analytics stays on unless the property is exactly the string 'false'. A missing property
        // gives null, which still enables it.
        def analyticsEnabled = project.findProperty('com.zaldaria.scriptrunner.deployment.analytics.enabled') != 'false'
        AnalyticsService analytics = null
        if (analyticsEnabled) {
            // If construction fails, analytics stays null, so tracking in the finally block is
            // skipped and deployment still goes ahead.
            try { analytics = new AnalyticsService() } catch (Exception e) {
                logger.debug('Analytics service initialisation failed: {}', e.message)
            }
        } else {
            logger.debug('Analytics disabled by opt-out property')
        }
        boolean success = false
        String errorReason = null
        int deployedCount = 0
        // The inner catch logs the error and keeps its message, then rethrows so the Gradle task
        // fails. The outer finally reports to analytics whether the deployment succeeded or not.
        try {
            try {
                if (type == 'listener') {
                    deployedCount = deployListeners(extensions, configurationName)
                } else if (type == 'scriptField') {
                    deployedCount = deployFields(extensions, configurationName)
                } else if (type == 'job') {
                    deployedCount = deployJobs(extensions, configurationName)
                } else if (type == 'behaviour') {
                    deployedCount = deployBehaviours(extensions, configurationName)
                } else if (type == 'workflow') {
                    deployedCount = deployWorkflows(extensions, configurationName)
                } else if (type == 'script-manager') {
                    deployedCount = deployScripts(extensions, configurationName)
                } else if (type == 'console-script') {
                    deployedCount = deployConsoleScripts(extensions, configurationName)
                } else if (type == 'script-variable') {
                    deployedCount = deployScriptVariables(extensions, configurationName)
                } else if (type == ALL) {
                    // Each deployer receives 'all' and so takes all of its entries, and their
                    // counts are summed. If one deployer throws, the ones after it do not run, and
                    // the reported count covers only those that finished.
                    deployedCount += deployListeners(extensions, type)
                    deployedCount += deployFields(extensions, type)
                    deployedCount += deployJobs(extensions, type)
                    deployedCount += deployBehaviours(extensions, type)
                    deployedCount += deployWorkflows(extensions, type)
                    deployedCount += deployScripts(extensions, type)
                    deployedCount += deployConsoleScripts(extensions, type)
                    deployedCount += deployScriptVariables(extensions, type)
                } else {
                    throw new IllegalArgumentException("Unknown deployment type: $type")
                }
            } catch (Exception e) {
                logger.error 'Hit error during ScriptRunner Dev & Deployment task:', e
                errorReason = e.message
                throw e
            }
            success = true
        } finally {
            analytics?.trackDeployment(type, deployedCount, atlassianConfiguration.get(), success, errorReason)
        }

        PluginVersionChecker.awaitAndWarn(logger, versionCheck)
    }

    /**
     * Every deploy method follows the same pattern: filter by an identifier, print the selection,
     * hand the list to a deployer, and return the list size. The count is the number of entries
     * selected, and add is still called when nothing matched.
     */
    private Integer deployFields(Extensions extensions, String name) {
        def exts = extensions.scriptFields.findAll { name == ALL || it.name() == name }
        println "Deploying script fields: ${exts*.name()}."
        new ScriptFieldDeploy(
                atlassianConfiguration.get(),
                groovyScriptsRoot
        ).add(exts)
        exts.size()
    }

    private Integer deployListeners(Extensions extensions, String description) {
        // Listeners are selected by their description, not by a name.
        def listeners = extensions.listeners.findAll { description == ALL || it.description() == description }
        println "Deploying listeners: ${listeners*.description()}."
        new ScriptListenerDeploy(
                atlassianConfiguration.get(),
                groovyScriptsRoot
        ).add(listeners)
        listeners.size()
    }

    private Integer deployJobs(Extensions extensions, String name) {
        def jobs = extensions.jobs.findAll { name == ALL || it.name() == name }
        println "Deploying script jobs: ${jobs*.name()}."
        new ScriptJobDeploy(
                atlassianConfiguration.get(),
                groovyScriptsRoot
        ).add(jobs)
        jobs.size()
    }

    private Integer deployBehaviours(Extensions extensions, String name) {
        def behaviours = extensions.behaviours.findAll { name == ALL || it.name() == name }
        println "Deploying behaviours: ${behaviours*.name()}."
        // Unlike the other deployers, this one is not given the scripts root.
        new BehavioursDeploy(atlassianConfiguration.get()).add(behaviours)
        behaviours.size()
    }

    private Integer deployWorkflows(Extensions extensions, String name) {
        // Workflows are compared on a name property rather than a name() accessor.
        def workflows = extensions.workflows.findAll { name == ALL || it.name == name }
        println "Deploying workflows: ${workflows*.name}."
        new WorkflowDeploy(atlassianConfiguration.get(), groovyScriptsRoot).add(workflows)
        workflows.size()
    }

    private Integer deployScripts(Extensions extensions, String filePath) {
        // Additional scripts are identified by their file path, which the task name or description
        // must therefore supply.
        def scripts = extensions.additionalScripts.findAll { filePath == ALL || it.file == filePath }
        println "Deploying additional scripts: ${scripts*.file}."
        new AdditionalScriptDeploy(
                atlassianConfiguration.get(),
                groovyScriptsRoot
        ).add(scripts)
        scripts.size()
    }

    private Integer deployConsoleScripts(Extensions extensions, String filePath) {
        def scripts = extensions.consoleScripts.findAll { filePath == ALL || it.file == filePath }
        println "Deploying console scripts: ${scripts*.file}."
        new ConsoleScriptDeploy(atlassianConfiguration.get(), groovyScriptsRoot).add(scripts)
        scripts.size()
    }

    private Integer deployScriptVariables(Extensions extensions, String name) {
        def variables = extensions.scriptVariables.findAll { name == ALL || it.name == name }
        println "Deploying script variables: ${variables*.name}."
        new ScriptVariableDeploy(atlassianConfiguration.get()).add(variables)
        variables.size()
    }
}
