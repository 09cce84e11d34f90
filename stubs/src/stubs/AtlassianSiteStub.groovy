/*
 * Stand-in for the Atlassian (Jira) site, served over plain HTTP on this machine. It checks basic
 * auth, answers project and issue type reads, and holds workflows in memory: the bulk read by
 * name, the update validation (unknown workflows, statuses or transitions are errors) and the
 * update, which replaces the stored transitions.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper

class AtlassianSiteStub {
    final String user
    final String apiToken
    final List<Map> issueTypes = [[id: '10001', name: 'Task'], [id: '10002', name: 'Bug']]
    final Map<String, Map> projects = [DEMO: [id: '10000', key: 'DEMO', issueTypes: issueTypes]]
    final List<Map> statuses = [[statusReference: 's1', name: 'To Do'], [statusReference: 's2', name: 'Done']]
    final Map<String, Map> workflows = ['Demo Workflow': [
            id         : [entityId: 'wf-1', name: 'Demo Workflow'], name: 'Demo Workflow',
            version    : [id: 'v1', versionNumber: 1],
            statuses   : [[statusReference: 's1'], [statusReference: 's2']],
            transitions: [
                    [id: '1', name: 'Create', type: 'INITIAL', toStatusReference: 's1', links: [],
                     actions: [], validators: []],
                    [id: '11', name: 'Done', type: 'DIRECTED', toStatusReference: 's2',
                     links: [[fromStatusReference: 's1']], actions: [], validators: [],
                     conditions: [operation: 'ALL', conditions: [], conditionGroups: []]]]]]
    int updates
    private HttpServer server

    AtlassianSiteStub(String user, String apiToken) {
        this.user = user
        this.apiToken = apiToken
    }

    AtlassianSiteStub start() {
        server = StubHttp.start(0, this.&handle)
        this
    }

    String getUrl() { "http://localhost:${server.address.port}" }

    void stop() { server.stop(0) }

    private List handle(String method, URI uri, String body, exchange) {
        // Only basic auth with this one user and token is accepted; the real site also takes other
        // schemes such as OAuth 2.0 bearer tokens.
        if (exchange.requestHeaders.getFirst('Authorization') != 'Basic ' + "${user}:${apiToken}".bytes.encodeBase64()) {
            return [401, [errorMessages: ['unauthorized']]]
        }
        def path = uri.path
        def json = body ? new JsonSlurper().parseText(body) : null
        if (method == 'GET' && path == '/rest/api/3/issuetype') return [200, issueTypes]
        if (method == 'GET' && path.startsWith('/rest/api/3/project/')) {
            def key = path.substring('/rest/api/3/project/'.length())
            def project = projects.values().find { it.key == key.toUpperCase() || it.id == key }
            return project ? [200, project] : [404, [errorMessages: ["No project ${key}"]]]
        }
        if (method != 'POST') return [405, [errorMessages: [method]]]
        switch (path) {
            case '/rest/api/3/workflows':
                def found = (json.workflowNames ?: []).findResults { workflows[it] }
                return [200, [statuses: found ? statuses : [], workflows: found]]
            case '/rest/api/3/workflows/update/validation':
                return [200, [errors: validate(json.payload)]]
            case '/rest/api/3/workflows/update':
                def errors = validate(json)
                if (errors) return [400, [errors: errors]]
                // Only each workflow's transitions are stored; the sent statuses and other
                // workflow fields are ignored, whereas the real update applies them.
                json.workflows.each { workflows[it.name].transitions = it.transitions }
                updates++
                return [200, [workflows: json.workflows.collect { workflows[it.name] }]]
        }
        [404, [errorMessages: [path]]]
    }

    private List validate(Map request) {
        def errors = []
        def known = statuses*.statusReference as Set
        request.workflows.each { workflow ->
            def stored = workflows[workflow.name]
            if (!stored) return errors << [code: 'NOT_FOUND', level: 'ERROR', message: "No workflow ${workflow.name}"]
            workflow.transitions.each { transition ->
                if (!(transition.id in stored.transitions*.id)) {
                    errors << [code: 'TRANSITION', level: 'ERROR', message: "Unknown transition ${transition.id}"]
                }
                def refs = [transition.toStatusReference] + (transition.links*.fromStatusReference ?: [])
                refs.findAll { !(it in known) }.each {
                    errors << [code: 'STATUS', level: 'ERROR', message: "Unknown status ${it}"]
                }
                (transition.actions + transition.validators + (transition.conditions?.conditions ?: [])).each { rule ->
                    if (!rule.ruleKey) errors << [code: 'RULE', level: 'ERROR', message: "Rule without ruleKey in ${transition.id}"]
                }
            }
        }
        errors
    }
}
