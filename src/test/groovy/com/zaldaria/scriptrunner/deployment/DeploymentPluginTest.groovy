/*
 * Drives the deployment plugin's Gradle tasks end to end against two in-process stubs, an
 * Atlassian site and a backend. Each test builds a Gradle project over the sample written into a
 * temporary folder, runs tasks through DeploymentSample.run, then reads what the stubs received or
 * which files the tasks wrote. The stubs start once for the whole class, so setUp empties the
 * backend's stored extensions before each test. The site is never reset, so any test that edits
 * its state, such as a workflow or the type definitions, restores it in a finally block.
 */
package com.zaldaria.scriptrunner.deployment

import groovy.json.JsonOutput
import kong.unirest.Unirest
import org.apache.http.auth.AuthenticationException
import org.gradle.api.Project
import org.gradle.api.initialization.Settings
import org.gradle.api.logging.Logger
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.AtlassianSiteStub
import stubs.BackendStub
import stubs.DeploymentSample

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture

import static org.junit.jupiter.api.Assertions.*
import static stubs.DeploymentSample.run

class DeploymentPluginTest {
    // The backend serves HTTPS with a certificate this JVM trusts once, so both stubs are shared.
    static AtlassianSiteStub site
    static BackendStub backend
    /**
     * JUnit gives each test a fresh empty folder, so sample files never carry over between tests.
     */
    @TempDir File dir
    Project project

    @BeforeAll
    static void startStubs() {
        site = new AtlassianSiteStub(DeploymentSample.USER, DeploymentSample.TOKEN).start()
        // The backend is handed the site's URL, so the site has to be started first.
        backend = new BackendStub(DeploymentSample.USER, DeploymentSample.TOKEN, site.url).start()
    }

    @AfterAll
    static void stopStubs() {
        backend.stop()
        site.stop()
    }

    @BeforeEach
    void setUp() {
        // Only the inner collections are emptied; the outer map keeps its keys, so tests can index
        // it by type such as 'scripted-fields'.
        backend.collections.values()*.clear()
        backend.listeners = []
        backend.files.clear()
        backend.variables = []
        // The sample must be on disk before the project is built, since the plugin reads
        // extensions.yaml while creating its tasks.
        DeploymentSample.write(dir)
        project = DeploymentSample.project(dir, site.url, backend.host)
    }

    /**
     * Rewrites extensions.yaml and builds a new project, because tasks come from the file at build
     * time; token sets the API token the project sends.
     */
    private Project projectWith(String extensions, String token = DeploymentSample.TOKEN) {
        new File(dir, 'src/main/resources/extensions.yaml').text = extensions
        DeploymentSample.project(dir, site.url, backend.host, token)
    }

    @Test
    void deployAllSendsEveryExtensionToTheBackendAndTheSite() {
        run(project, 'deploy-all')

        // Reduces each stored collection to its entry names so the whole backend state compares in
        // one assertion.
        def names = backend.collections.collectEntries { type, items -> [type, items.values()*.name] }
        assertEquals(['scripted-fields': ['Severity'], 'scheduled-scripts': ['Nightly'],
                      'escalation-scripts': ['Stale issues'], behaviours: ['Summary hint']], names)
        assertEquals(['Comment on create'], backend.listeners*.description)
        assertEquals(['SUPPORT_GROUP'], backend.variables*.name)
        // Sorted so the check does not depend on the order in which files were stored.
        assertEquals(['console/Report.groovy', 'lib/Helpers.groovy', 'workflows/Done.groovy'], backend.files.values()*.path.sort())
        // Transition 11 is the site stub's Done transition, where the configured post function
        // lands.
        def transition = site.workflows['Demo Workflow'].transitions.find { it.id == '11' }
        // The spread gives one id per action, so ['pf-1'] means exactly one action, with id pf-1.
        assertEquals(['pf-1'], transition.actions*.parameters*.id)
    }

    @Test
    void entryTaskDeploysOnlyItsEntryAndRedeployUpdatesIt() {
        // Running the same task twice must update the stored job rather than add a second one.
        run(project, 'deploy-job-Stale issues')
        run(project, 'deploy-job-Stale issues')
        assertEquals(['Stale issues'], backend.collections['escalation-scripts'].values()*.name)
        // Only the named entry is deployed; the other job type stays empty.
        assertTrue(backend.collections['scheduled-scripts'].isEmpty())

        run(project, 'deploy-script-variable-SUPPORT_GROUP')
        run(project, 'deploy-scriptField-Severity')
        assertEquals(['SUPPORT_GROUP'], backend.variables*.name)
        assertEquals(['Severity'], backend.collections['scripted-fields'].values()*.name)
        assertTrue(backend.listeners.isEmpty())
    }

    @Test
    void entryNamesThatGradleDisallowsGiveSanitizedTasksAndDefaultHeadersStay() {
        // Gradle forbids ':', '/' and '?' in task names, so each becomes '_' while spaces stay:
        // 'Notify: team/lead?' gives 'deploy-listener-Notify_ team_lead_'.
        project = projectWith(DeploymentSample.EXTENSIONS.replace('Comment on create', '"Notify: team/lead?"')
                .replace('name: Severity', 'name: Severity/Priority'))
        // Unirest configuration is global, so this header checks that a deploy leaves existing
        // defaults alone, and the finally block removes it for later tests.
        Unirest.config().setDefaultHeader('X-Kept', 'yes')
        try {
            run(project, 'deploy-listener-Notify_ team_lead_')
            run(project, 'deploy-scriptField-Severity_Priority')
            assertEquals('yes', Unirest.config().defaultHeaders.getFirst('X-Kept'))
        } finally {
            Unirest.config().clearDefaultHeaders()
        }
        // The backend still receives the names as written, unsanitized.
        assertEquals(['Notify: team/lead?'], backend.listeners*.description)
        assertEquals(['Severity/Priority'], backend.collections['scripted-fields'].values()*.name)
    }

    @Test
    void workflowDeployKeepsJiraRulesWithoutAnIdBesideAConfiguredRuleWithoutOne() {
        def transition = site.workflows['Demo Workflow'].transitions.find { it.id == '11' }
        def actions = transition.actions
        // Puts a rule without an id on the transition; removing 'id: pf-1' from the sample also
        // leaves the configured post function without one.
        transition.actions = [[ruleKey: 'system:update-field', parameters: [field: 'resolution']]]
        try {
            run(projectWith(DeploymentSample.EXTENSIONS.replace('              id: pf-1\n', '')), 'deploy-workflow-Demo Workflow')
            // Looked up again because the update replaces the stored transitions, so the finally
            // block must restore actions on the new transition object.
            transition = site.workflows['Demo Workflow'].transitions.find { it.id == '11' }
            // The existing rule stays first and the configured function follows it.
            assertEquals(['system:update-field', 'connect:remote-workflow-function'], transition.actions*.ruleKey)
        } finally {
            transition.actions = actions
        }
    }

    @Test
    void listenerDeployKeepsOtherListenersAndReplacesItsOwn() {
        // The second uuid matches the sample listener, so its 'Old' entry is replaced while the
        // unrelated listener stays.
        backend.listeners = [[uuid: 'other', description: 'Kept'],
                             [uuid: '6d1f0c1e-0000-4000-8000-000000000002', description: 'Old']]
        run(project, 'deploy-listener-Comment on create')
        assertEquals(['Kept', 'Comment on create'], backend.listeners*.description)
    }

    @Test
    void fetchBehavioursTypeDefinitionsWritesTheBackendsDeclarations() {
        run(project, 'fetchBehavioursTypeDefinitions')
        // The task writes the backend's text unchanged.
        assertEquals(backend.typeDefinitions, new File(dir, 'src/main/typescript/behaviours.d.ts').text)

        def definitions = backend.typeDefinitions
        // With no definitions on the backend the task must fail; the value is put back because the
        // backend stub is shared.
        backend.typeDefinitions = null
        try {
            assertThrows(RuntimeException) { run(project, 'fetchBehavioursTypeDefinitions') }
        } finally {
            backend.typeDefinitions = definitions
        }
    }

    @Test
    void pullMappingsSubstitutesTheSitesIds() {
        run(project, 'pullMappings')
        // Mapped output goes under a folder named for the site's host, localhost here.
        def mapped = new File(dir, 'build/mapped/localhost')
        // The Severity script ends up holding the site's custom field id.
        assertEquals("issue.fields['customfield_10100']", new File(mapped, 'groovy/fields/Severity.groovy').text)
        assertTrue(new File(mapped, 'extensions.yaml').text.contains('jira-support-customfield_10100'))
    }

    @Test
    void deploysSendTheResolvedIdsAndSkipMappingsReusesTheMappedOutput() {
        run(project, 'deploy-scriptField-Severity')
        def script = { backend.collections['scripted-fields'].values()[0].codeToRun }
        assertEquals("issue.fields['customfield_10100']", script())

        // Points the same mapping at another id; with skipMappings set the deploy must ignore it
        // and still send customfield_10100 from the earlier mapped output.
        new File(dir, 'mappings.json').text = '{"localhost": {"customFields": {"customField-severity": {"10010": "customfield_10200"}}}}'
        def skipping = DeploymentSample.project(dir, site.url, backend.host)
        skipping.extensions.extraProperties.set('skipMappings', '')
        run(skipping, 'deploy-scriptField-Severity')
        assertEquals("issue.fields['customfield_10100']", script())
    }

    @Test
    void versionCheckGivesNoWarningWhenThePluginsVersionIsUnknown() {
        def warnings = []
        // A map coerced to Logger implements only warn, so any other call on it would throw.
        PluginVersionChecker.awaitAndWarn([warn: { String message -> warnings << message }] as Logger,
                CompletableFuture.completedFuture('2.0.0'))
        assertEquals([], warnings)
    }

    @Test
    void srLoginCachesTheTokenThatTheBrowserPageSends() {
        def out = new ByteArrayOutputStream()
        def console = System.out
        // Captures stdout because sr-login prints the browser link, which carries the callback
        // port and the state value.
        System.setOut(new PrintStream(out, true))
        // Runs on its own thread so the test can send the callback that the task waits for.
        def login = Thread.start { run(project, 'sr-login') }
        try {
            def link = null
            // Polls stdout every 100 ms, up to 100 times, until the link appears; group 1 is the
            // port and group 2 the state.
            for (int i = 0; i < 100 && !link; i++, sleep(100)) link = out.toString() =~ /port=(\d+)&state=([\w-]+)/
            def encode = { Map part -> JsonOutput.toJson(part).bytes.encodeBase64Url() }
            // An unsigned token whose payload expires one hour from now; the empty third part is
            // the absent signature.
            def token = "${encode([alg: 'none'])}.${encode([exp: (System.currentTimeMillis() / 1000 as long) + 3600])}."
            // The Origin header is what the cached baseUrl is taken from, as the last assertion
            // checks.
            def callback = HttpRequest.newBuilder(URI.create("http://localhost:${link[0][1]}/callback"))
                    .header('Origin', 'https://eu.atlassian.net')
                    .POST(HttpRequest.BodyPublishers.ofString("state=${link[0][2]}&token=${token}")).build()
            assertEquals(200, HttpClient.newHttpClient().send(callback, HttpResponse.BodyHandlers.ofString()).statusCode())
            // Waits at most 10 seconds for the task to finish writing the cache.
            login.join(10000)
            def cached = TokenCache.read(dir, site.url)
            // token is a GString, so toString() is needed to compare it with the cached String.
            assertEquals([token.toString(), 'https://eu.atlassian.net'], [cached.jwt, cached.baseUrl])
        } finally {
            System.setOut(console)
        }

        // With the site property empty, sr-login fails at once with an assertion that names it.
        project.extensions.extraProperties.set('targetAtlassianSite', '')
        def error = assertThrows(AssertionError) { run(project, 'sr-login') }
        assertTrue(error.message.contains('targetAtlassianSite is not set'))
    }

    @Test
    void aWrongApiTokenFailsTheDeploy() {
        project = projectWith(DeploymentSample.EXTENSIONS, 'wrong')
        def error = assertThrows(Exception) { run(project, 'deploy-script-variable-all') }
        // The failure arrives wrapped, so the authentication error is checked on its cause.
        assertTrue(error.cause instanceof AuthenticationException)
        assertTrue(backend.variables.isEmpty())
    }

    @Test
    void invalidScriptVariablesAreAllReportedAndNothingIsSent() {
        project = projectWith('script-variables:\n  - {name: lower, value: x}\n  - {name: A, value: ""}\n')
        // Both bad entries must appear in one error, so validation collects every problem before
        // failing, and nothing is sent.
        def error = assertThrows(IllegalStateException) { run(project, 'deploy-script-variable-all') }
        ["'lower' is not a valid name", "'A' has no value"].each {
            assertTrue(error.message.contains(it), error.message)
        }
        assertTrue(backend.variables.isEmpty())
    }

    @Test
    void extensionsYamlProblemsDecideWhichTasksExist() {
        // An unknown top-level key does not stop the tasks being made.
        project = projectWith('unknownTopLevel: 1\n' + DeploymentSample.EXTENSIONS)
        assertNotNull(project.tasks.findByName('deploy-job-Nightly'))

        project = projectWith('jobs:\n  - {name: Broken, unknownField: 1}\n  - {name: Nightly, path: jobs/Nightly.groovy}\n')
        // The entry with an unknown field is dropped but its sibling and the 'all' task remain;
        // task names come sorted, and 'N' sorts before 'a'.
        assertEquals(['deploy-job-Nightly', 'deploy-job-all'], project.tasks.names.findAll { it.startsWith('deploy-job-') } as List)

        // YAML that does not parse leaves out every deploy task but keeps sr-login.
        project = projectWith('jobs: [\n')
        assertNull(project.tasks.findByName('deploy-all'))
        assertNotNull(project.tasks.findByName('sr-login'))
    }

    @Test
    void resolveTaskTakesTheEntryFromTheDescription() {
        // The task name turns '/' into '-', so the entry name is read from the text after the
        // colon in the description.
        assertEquals([type: 'script-manager', configurationName: 'lib/Helpers.groovy'],
                DeploymentTask.resolveTask('deploy-script-manager-lib-Helpers.groovy', 'Deploy additional script: lib/Helpers.groovy'))
        assertEquals([type: 'job', configurationName: 'all'], DeploymentTask.resolveTask('deploy-job-all', 'Deploy all jobs'))
        // An unknown type after 'deploy-' is rejected.
        assertThrows(IllegalArgumentException) { DeploymentTask.resolveTask('deploy-thing-x', 'x') }
    }

    @Test
    void migrationPluginsSetUpCloudAndOnpremAndBuildAllTsCompilesTheBehaviours() {
        def included = []
        // A map coerced to Settings records the project names passed to include.
        new MigrationSettingsPlugin().apply([include: { String[] names -> included.addAll(names) }] as Settings)
        assertEquals(['cloud', 'onprem'], included)

        def root = ProjectBuilder.builder().withProjectDir(new File(dir, 'root')).build()
        [atlassianUser: DeploymentSample.USER, atlassianToken: DeploymentSample.TOKEN,
         targetAtlassianSite: site.url, srBackendHost: backend.host].each { root.extensions.extraProperties.set(it.key, it.value) }
        def cloudDir = DeploymentSample.write(new File(dir, 'root/cloud'))
        // mappings.json moves up to the root folder, so the cloud project must find it there.
        new File(cloudDir, 'mappings.json').renameTo(new File(dir, 'root/mappings.json'))
        def cloud = ProjectBuilder.builder().withParent(root).withName('cloud').withProjectDir(cloudDir).build()
        def onprem = ProjectBuilder.builder().withParent(root).withName('onprem').build()
        root.pluginManager.apply(MigrationProjectPlugin)

        // The onprem project gets Atlassian's public Maven repository.
        assertTrue(onprem.repositories*.url*.toString().contains('https://packages.atlassian.com/maven-public/'))
        ['fetchBehavioursTypeDefinitions', 'npmInstall', 'buildAllTs'].each { run(cloud, it) }
        // The behaviour's TypeScript is compiled to JavaScript beside its source and also written
        // into the root's mapped output for localhost.
        assertTrue(new File(cloudDir, 'src/main/typescript/SummaryHint.js').text.contains('getFieldById'))
        assertTrue(new File(dir, 'root/build/mapped/localhost/typescript/SummaryHint.js').exists())
    }
}
