/*
 * Sample user project for the deployment plugin: gradle.properties-like settings that point it at
 * the stubs, an extensions.yaml with one entry of every kind, the scripts that it names and a
 * mappings.json for pullMappings. Used by the example run and the tests.
 */
package stubs

import com.zaldaria.scriptrunner.deployment.DeploymentPlugin
import com.github.gradle.node.NodePlugin
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

class DeploymentSample {
    static final String USER = 'admin@example.com'
    static final String TOKEN = 'api-token'

    static final String EXTENSIONS = '''\
scriptfields:
  - uuid: 6d1f0c1e-0000-4000-8000-000000000001
    name: Severity
    description: Severity from priority
    enabled: true
    type: SCRIPTED_FIELD_TYPE_TEXT
    projects: [DEMO]
    issueTypes: [Task]
    path: fields/Severity.groovy
listeners:
  - uuid: 6d1f0c1e-0000-4000-8000-000000000002
    description: Comment on create
    enabled: true
    events: [jira:issue_created]
    projects: [DEMO]
    executionUser: INITIATING_USER
    path: listeners/OnCreate.groovy
jobs:
  - uuid: 6d1f0c1e-0000-4000-8000-000000000003
    name: Nightly
    enabled: true
    cronExpression: 0 0 1 * * ?
    executionUser: ADD_ON
    path: jobs/Nightly.groovy
  - uuid: 6d1f0c1e-0000-4000-8000-000000000004
    name: Stale issues
    enabled: true
    cronExpression: 0 0 2 * * ?
    executionUser: ADD_ON
    jql: project = DEMO AND updated < -30d
    path: jobs/Stale.groovy
behaviours:
  - uuid: 6d1f0c1e-0000-4000-8000-000000000005
    name: Summary hint
    enabled: true
    mappings:
      DEMO: [Task]
    config:
      - viewTypes: [issue-create]
    path: SummaryHint.ts
workflows:
  - workflowId: Demo Workflow
    transitions:
      - id: "11"
        postFunctions:
          - parameters:
              id: pf-1
              config:
                className: com.example.AddComment
                description: Comment when done
                additionalCode:
                  file: workflows/Done.groovy
additional-scripts:
  - file: lib/Helpers.groovy
console-scripts:
  - file: console/Report.groovy
script-variables:
  - name: SUPPORT_GROUP
    value: jira-support-%customField-severity%
'''

    /** Writes the sample files under dir; returns dir. */
    static File write(File dir) {
        def files = [
                'src/main/resources/extensions.yaml'          : EXTENSIONS,
                'src/main/groovy/fields/Severity.groovy'      : "issue.fields['%customField-severity%']",
                'src/main/groovy/listeners/OnCreate.groovy'   : 'println "created ${issue.key}"',
                'src/main/groovy/jobs/Nightly.groovy'         : 'println "nightly"',
                'src/main/groovy/jobs/Stale.groovy'           : 'println "stale ${issue.key}"',
                'src/main/groovy/workflows/Done.groovy'       : 'println "done"',
                'src/main/groovy/lib/Helpers.groovy'          : 'class Helpers { static String hi() { "hi" } }',
                'src/main/groovy/console/Report.groovy'       : 'println Helpers.hi()',
                'src/main/typescript/SummaryHint.ts'          : 'getFieldById("summary").setValue("Describe it");\n',
                'mappings.json'                               : '{"localhost": {"customFields": {"customField-severity": {"10010": "customfield_10100"}}}}',
        ]
        files.each { path, text ->
            def file = new File(dir, path)
            file.parentFile.mkdirs()
            file.text = text
        }
        dir
    }

    /** Does Gradle's part: a project in dir with the settings of a user's gradle.properties, plugins applied. */
    static Project project(File dir, String siteUrl, String backendHost, String token = TOKEN) {
        def project = ProjectBuilder.builder().withProjectDir(dir).build()
        [atlassianUser: USER, atlassianToken: token, targetAtlassianSite: siteUrl, srBackendHost: backendHost,
         'com.zaldaria.scriptrunner.deployment.analytics.enabled': 'false'].each { key, value ->
            project.extensions.extraProperties.set(key, value)
        }
        project.pluginManager.apply(NodePlugin)
        project.pluginManager.apply(DeploymentPlugin)
        project
    }

    /**
     * Runs a task's dependencies and then its actions, as Gradle would. The node plugin's npm and
     * tsc tasks need a package.json, so they run only when named.
     */
    static void run(Project project, String taskName) {
        def task = project.tasks.getByName(taskName)
        task.taskDependencies.getDependencies(task)
                .findAll { !it.class.name.startsWith('com.github.gradle.node') }
                .each { run(it.project, it.name) }
        task.actions.each { it.execute(task) }
    }
}
