/*
 * Turns the project's extensions.yaml into Gradle deploy tasks, and adds a browser login task and
 * a TypeScript build that behaviour deploys depend on. apply first builds one lazy
 * connection-settings provider that every task shares, then registers the login and TypeScript
 * tasks, and only then reads the YAML file. A strict read comes first. An unknown top-level field
 * gets a warning and a lenient re-read, while any other failure stops registration there. Each
 * extension list that is present yields an aggregate "-all" task plus one task per entry, all of
 * them DeploymentTask instances that differ only in name and description.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.mapping.PlaceholderResolver
import com.zaldaria.scriptrunner.deployment.schema.Extensions
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException
import com.github.gradle.node.npm.task.NpmInstallTask
import com.github.gradle.node.npm.task.NpxTask
import org.gradle.api.Plugin
import org.gradle.api.Project

import java.util.regex.Pattern

/**
 * Main entry point for the deployment plugin.
 *
 *  Reads {@code src/main/resources/extensions.yaml} (through {@link YamlObjectMapperProvider}) and registers a
 *  {@link DeploymentTask} for each extension, an "-all" task for each extension type and a "deploy-all" task.
 *
 *  It also registers "fetchBehavioursTypeDefinitions", "buildAllTs" (compiles the {@code .ts} sources with
 *  {@code npx tsc}) and "sr-login", which authenticates through the browser and caches the token.
 *
 *  Connection settings are read from the project properties {@code atlassianUser}, {@code atlassianToken},
 *  {@code targetAtlassianSite} and {@code srBackendHost}.
 */
class DeploymentPlugin implements Plugin<Project> {

    /**
     * Characters that are not allowed in gradle task names.
     * They are replaced when task names are built from extension names.
     */
    static final Pattern DISALLOWED_GRADLE_TASK_NAME_CHARACTERS = ~/[\/\\:<>"?*|]/

    // Public constants for task descriptions.
    public static final String LISTENER_TASK_DESCRIPTION_PREFIX = 'Deploy listener: '
    /**
     * Each prefix is joined to the entry's unsanitized name, file or description to form the task
     * description, so the description keeps characters that are stripped from the task name.
     */
    public static final String SCRIPT_FIELD_TASK_DESCRIPTION_PREFIX = 'Deploy script field: '
    public static final String JOB_TASK_DESCRIPTION_PREFIX = 'Deploy job: '
    public static final String BEHAVIOUR_TASK_DESCRIPTION_PREFIX = 'Deploy behaviours: '
    public static final String WORKFLOW_TASK_DESCRIPTION_PREFIX = 'Deploy workflow: '
    public static final String SCRIPT_MANAGER_TASK_DESCRIPTION_PREFIX = 'Deploy additional script: '
    public static final String CONSOLE_SCRIPT_TASK_DESCRIPTION_PREFIX = 'Deploy console script: '
    public static final String SCRIPT_VARIABLE_TASK_DESCRIPTION_PREFIX = 'Deploy script variable: '

    /**
     * Default ScriptRunner Cloud backend host. Can be overridden via the srBackendHost gradle property.
     */
    public static final String DEFAULT_BACKEND_HOST = 'backend.example'

    /**
     * The order of registration matters: sr-login and the TypeScript tasks are registered before
     * extensions.yaml is read, so they still exist when a failed read returns early and no deploy
     * tasks are created.
     */
    @Override
    void apply(Project project) {
        // --- Configuration provider (shared by all tasks) ---
        def configProvider = project.provider {
            // The elvis operator falls back to the default both when the property is missing and
            // when it is set to an empty string, because both are false in Groovy.
            def backendHost = project.findProperty('srBackendHost')?.toString() ?: DEFAULT_BACKEND_HOST
            // This closure runs each time the provider is queried, so property values are read at
            // execution time. In baseUrl, the regex removes one trailing slash plus any spaces
            // after it: a value ending in "/ " loses both, while a value ending in "//" keeps one
            // slash.
            new AtlassianConfiguration(
                user: project.findProperty("atlassianUser"),
                token: project.findProperty("atlassianToken"),
                baseUrl: project.findProperty("targetAtlassianSite")?.toString()?.replaceAll('/\\s*$', ''),
                projectDir: project.projectDir,
                backendHost: backendHost
            )
        }

        // --- sr-login task (authenticate via browser for ScriptRunner Cloud) ---
        project.tasks.register('sr-login') { task ->
            task.description = "Authenticate with ScriptRunner Cloud via browser"
            task.group = "ScriptRunner"
            task.doLast {
                def config = configProvider.get()
                // The Groovy assert fails the task with this message when baseUrl is null or
                // empty, before any browser flow starts.
                assert config.baseUrl: "targetAtlassianSite is not set. Add it to your project's gradle.properties."

                def result = BrowserAuthFlow.authenticate(config.baseUrl, config.backendHost)
                // The token is stored under the project directory together with the site URL and
                // the region backend returned by the flow, so later calls can reuse it without
                // logging in again.
                TokenCache.write(project.projectDir, config.baseUrl, result.token, result.backendServer)
                project.logger.lifecycle("Authentication successful. Token cached for ${config.baseUrl}")
            }
        }

        def groovySourcesDir = project.layout.projectDirectory.dir("src/main/groovy").asFile
        // Both mappers resolve against src/main/groovy. The lenient one is used only as a fallback
        // after the strict one rejects an unknown top-level field.
        def lenientObjectMapper = YamlObjectMapperProvider.lenient(groovySourcesDir.toPath())
        def strictObjectMapper = YamlObjectMapperProvider.strict(groovySourcesDir.toPath())
        def tasks = project.tasks

        // --- TypeScript compilation ---
        def fetchBehavioursTypesTask = tasks.register('fetchBehavioursTypeDefinitions', FetchBehavioursTypeDefinitions) {
            it.atlassianConfiguration = configProvider
        }

        def compileTypescriptTask = tasks.register('buildAllTs', NpxTask) {
            it.command = 'tsc'
            def typescriptSourceFiles = project.layout.projectDirectory.dir('src/main/typescript/')
            def tsFiles = project.fileTree(typescriptSourceFiles.asFile) {
                include '**/*.ts'
            }
            // Calling get() realizes the fetch task during configuration so that its output file
            // path can be passed to tsc as an argument, even though the file is only written when
            // that task runs.
            def behavioursTypeFile = fetchBehavioursTypesTask.get().outputFile

            // The .ts file list is resolved when this task is configured, so files added
            // afterwards are not part of the arguments until Gradle configures the task again.
            it.args = tsFiles.files.collect { it.absolutePath } + behavioursTypeFile.absolutePath

            // named() requires a task called npmInstall to be registered already, which the node
            // plugin does. Without it, configuring this task throws.
            def npmInstallTask = project.tasks.named("npmInstall", NpmInstallTask)
            it.dependsOn(npmInstallTask)
            // With ignoreExitValue set, a non-zero exit from tsc does not fail this task or the
            // deploy tasks that depend on it.
            it.ignoreExitValue = true
            it.dependsOn(fetchBehavioursTypesTask.get())
        }

        tasks.register('pullMappings', PullMappingsTask) {
            it.siteSubdomain.set(project.provider { PlaceholderResolver.siteSubdomain(project) })
            it.resourcesSources.set(project.layout.projectDirectory.dir('src/main/resources'))
            it.groovySources.set(project.layout.projectDirectory.dir('src/main/groovy'))
            // The JEL and TypeScript trees are optional inputs, set only where they exist.
            ['jel': it.jelSources, 'typescript': it.typescriptSources].each { tree, sources ->
                def dir = project.layout.projectDirectory.dir("src/main/${tree}")
                if (dir.asFile.exists()) sources.set(dir)
            }
            it.outputRoot.set(project.rootProject.layout.buildDirectory.dir(it.siteSubdomain.map { "mapped/${it}" }))
        }

        // --- Load extensions.yaml ---
        Extensions extensions = null
        def extensionsFile = new File(project.projectDir, "src/main/resources/extensions.yaml")

        // --- A project with %placeholder% markers deploys and compiles pullMappings' output ---
        if (PlaceholderResolver.hasPlaceholders(extensionsFile, groovySourcesDir.toPath())) {
            // -PskipMappings reuses the output of an earlier pullMappings run.
            tasks.withType(DeploymentTask).configureEach { task ->
                if (PlaceholderResolver.isSkipMappings(project)) {
                    task.doFirst { task.logger.warn(PlaceholderResolver.SKIP_MAPPINGS_WARN) }
                } else {
                    task.dependsOn('pullMappings')
                }
                def mappedYaml = PlaceholderResolver.mappedExtensionsYaml(project)
                if (mappedYaml) {
                    task.extensionsYaml = project.layout.projectDirectory.file(mappedYaml.path)
                    task.projectSources = project.layout.projectDirectory.dir(mappedYaml.parent)
                }
            }
            compileTypescriptTask.configure {
                if (!PlaceholderResolver.isSkipMappings(project)) it.dependsOn('pullMappings')
                // The sources are listed already. The mapped copies are listed when tsc runs, after
                // pullMappings has written them, and compile beside themselves.
                it.args.addAll(project.provider {
                    def mappedTypeScript = PlaceholderResolver.mappedExtensionsYaml(project)?.parentFile?.with { new File(it, 'typescript') }
                    BehaviourTypeScriptCompileArgs.legacyFileListModeArgs(null, mappedTypeScript, fetchBehavioursTypesTask.get().outputFile)
                })
            }
        }

        try {
            extensions = loadExtensions(extensionsFile, strictObjectMapper)
        } catch (UnrecognizedPropertyException unrecognizedPropertyException) {
            // The exception is handled only when the unknown field is on Extensions itself. An
            // unknown field inside a nested entry takes this branch and stops all deploy-task
            // registration.
            if (unrecognizedPropertyException.referringClass != Extensions) {
                project.logger.error("Extensions.yaml file problem. Deployment tasks are not available.", unrecognizedPropertyException)
                return
            }
            // Unknown top-level field: warn, list the supported ones and load the file leniently
            def extensionType = strictObjectMapper.typeFactory.constructType(Extensions)
            // The list comes from Jackson's property introspection of Extensions. metaClass is
            // removed because every Groovy object exposes a getMetaClass getter.
            def supportedNames = strictObjectMapper.serializationConfig.introspect(extensionType).findProperties()*.name - 'metaClass'

            project.logger.error("""
~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

WARNING: Not all ScriptRunner features are currently supported by the development and deployment tool.
${unrecognizedPropertyException.propertyName} is not among the supported fields, but it is in your extensions.yaml file.
The following fields are supported: ${supportedNames}.
More are coming! Watch https://docs.example/guide 
and the sample repository for updates.

~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
""")
            // If the lenient read also throws, the exception is raised from this catch block and
            // is not caught by the catch below.
            extensions = loadExtensions(extensionsFile, lenientObjectMapper)
        } catch (Exception e) {
            project.logger.error("Extensions.yaml file problem. Deployment tasks are not available.", e)
            return
        }

        tasks.register('deploy-all', DeploymentTask) {
            it.atlassianConfiguration = configProvider
            it.description = "Deploy all extensions"
            // A null or empty behaviours list is false in Groovy, so the TypeScript build becomes
            // a dependency only when at least one behaviour is declared.
            if (extensions.behaviours) {
                it.dependsOn(compileTypescriptTask)
            }
        }

        // --- Create deploy tasks for each extension type present in extensions.yaml ---

        if (extensions.scriptFields) {
            tasks.register('deploy-scriptField-all', DeploymentTask) {
                it.atlassianConfiguration = configProvider
                it.description = "Deploy all script fields"
            }

            // Characters that gradle does not allow in task names become '_'. Gradle rejects a
            // second registration under a name already used.
            extensions.scriptFields.each { scriptField ->
                tasks.register("deploy-scriptField-${scriptField.name().replaceAll(DISALLOWED_GRADLE_TASK_NAME_CHARACTERS, '_')}", DeploymentTask) { task ->
                    task.atlassianConfiguration = configProvider
                    task.description = "${SCRIPT_FIELD_TASK_DESCRIPTION_PREFIX}${scriptField.name()}"
                }
            }
        }

        if (extensions.listeners) {
            tasks.register('deploy-listener-all', DeploymentTask) {
                it.atlassianConfiguration = configProvider
                it.description = "Deploy all listeners"
            }

            // Listener tasks are named after description() because the entry is not looked up by
            // name.
            extensions.listeners.each { listener ->
                tasks.register("deploy-listener-${listener.description().replaceAll(DISALLOWED_GRADLE_TASK_NAME_CHARACTERS, '_')}", DeploymentTask) { task ->
                    task.atlassianConfiguration = configProvider
                    task.description = "${LISTENER_TASK_DESCRIPTION_PREFIX}${listener.description()}"
                }
            }
        }

        if (extensions.jobs) {
            tasks.register('deploy-job-all', DeploymentTask) {
                it.atlassianConfiguration = configProvider
                it.description = "Deploy all jobs"
            }

            extensions.jobs.each { job ->
                tasks.register("deploy-job-${job.name().replaceAll(DISALLOWED_GRADLE_TASK_NAME_CHARACTERS, '_')}", DeploymentTask) { task ->
                    task.atlassianConfiguration = configProvider
                    task.description = "${JOB_TASK_DESCRIPTION_PREFIX}${job.name()}"
                }
            }
        }

        if (extensions.behaviours) {
            tasks.register('deploy-behaviour-all', DeploymentTask) {
                it.atlassianConfiguration = configProvider
                it.description = "Deploy all behaviours"
                it.dependsOn(compileTypescriptTask)
            }

            extensions.behaviours.each { behaviour ->
                tasks.register("deploy-behaviour-${behaviour.name().replaceAll(DISALLOWED_GRADLE_TASK_NAME_CHARACTERS, '_')}", DeploymentTask) { task ->
                    task.atlassianConfiguration = configProvider
                    task.description = "${BEHAVIOUR_TASK_DESCRIPTION_PREFIX}${behaviour.name()}"
                    task.dependsOn(compileTypescriptTask)
                }
            }
        }

        if (extensions.workflows) {
            tasks.register('deploy-workflow-all', DeploymentTask) {
                it.atlassianConfiguration = configProvider
                it.description = "Deploy all workflows"
            }

            extensions.workflows.each { workflow ->
                // Workflow names may contain characters that gradle does not allow in task names.
                def sanitizedWorkflowName = workflow.name.replaceAll(DISALLOWED_GRADLE_TASK_NAME_CHARACTERS, '_')

                tasks.register("deploy-workflow-${sanitizedWorkflowName}", DeploymentTask) { task ->
                    task.atlassianConfiguration = configProvider
                    task.description = "${WORKFLOW_TASK_DESCRIPTION_PREFIX}${workflow.name}"
                }
            }
        }

        if (extensions.additionalScripts) {
            tasks.register('deploy-script-manager-all', DeploymentTask) {
                it.atlassianConfiguration = configProvider
                it.description = "Deploy all additional scripts"
            }

            // Script tasks are named after the file path. Separators become dashes, so
            // "scripts/foo.groovy" gives the task deploy-script-manager-scripts-foo.groovy.
            extensions.additionalScripts.each { script ->
                def sanitizedFileName = script.file.replaceAll(DISALLOWED_GRADLE_TASK_NAME_CHARACTERS, '-')

                tasks.register("deploy-script-manager-${sanitizedFileName}", DeploymentTask) { task ->
                    task.atlassianConfiguration = configProvider
                    task.description = "${SCRIPT_MANAGER_TASK_DESCRIPTION_PREFIX}${script.file}"
                }
            }
        }

        if (extensions.consoleScripts) {
            tasks.register('deploy-console-script-all', DeploymentTask) {
                it.atlassianConfiguration = configProvider
                it.description = "Deploy all console scripts"
            }

            extensions.consoleScripts.each { script ->
                def sanitizedFileName = script.file.replaceAll(DISALLOWED_GRADLE_TASK_NAME_CHARACTERS, '-')

                tasks.register("deploy-console-script-${sanitizedFileName}", DeploymentTask) { task ->
                    task.atlassianConfiguration = configProvider
                    task.description = "${CONSOLE_SCRIPT_TASK_DESCRIPTION_PREFIX}${script.file}"
                }
            }
        }

        if (extensions.scriptVariables) {
            tasks.register('deploy-script-variable-all', DeploymentTask) {
                it.atlassianConfiguration = configProvider
                it.description = "Deploy all script variables"
            }

            extensions.scriptVariables.each { variable ->
                tasks.register("deploy-script-variable-${variable.name.replaceAll(DISALLOWED_GRADLE_TASK_NAME_CHARACTERS, '_')}", DeploymentTask) { task ->
                    task.atlassianConfiguration = configProvider
                    task.description = "${SCRIPT_VARIABLE_TASK_DESCRIPTION_PREFIX}${variable.name}"
                }
            }
        }
    }

    /**
     * withInputStream closes the stream after the read, even when Jackson throws, and parse
     * exceptions reach the caller unchanged.
     */
    private Extensions loadExtensions(File extensionsFile, ObjectMapper objectMapper) {
        extensionsFile.withInputStream { inputStream ->
            objectMapper.readValue(inputStream, Extensions)
        }
    }
}
