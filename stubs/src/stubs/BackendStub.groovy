/*
 * Stand-in for the ScriptRunner backend, served over HTTPS on this machine. It trades the site
 * user's API token for a JWT, keeps what the deployment plugin sends (scripted fields, jobs,
 * behaviours, listeners, Script Manager files, script variables) in memory, and passes workflow
 * calls on to the Atlassian site stub. Every call but the login needs a JWT that it issued.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class BackendStub {
    static final String API = '/sr-dispatcher/jira/rest/api/1/'
    static final String ADMIN = '/sr-dispatcher/jira/admin/token/'

    final String user
    final String apiToken
    final String siteUrl
    final Set<String> issuedTokens = []
    final Map<String, Map<String, Map>> collections = [
            'scripted-fields': [:], 'scheduled-scripts': [:], 'escalation-scripts': [:], 'behaviours': [:]]
    List listeners = []
    final Map<String, Map> files = [:]
    List variables = []
    String typeDefinitions = 'declare function getFieldById(id: string): { setValue(value: unknown): void };\n'
    private HttpServer server

    BackendStub(String user, String apiToken, String siteUrl) {
        this.user = user
        this.apiToken = apiToken
        this.siteUrl = siteUrl
    }

    BackendStub start() {
        server = StubHttp.start(0, this.&handle, true)
        this
    }

    int getPort() { server.address.port }

    String getHost() { "localhost:${port}" }

    void stop() { server.stop(0) }

    private List handle(String method, URI uri, String body, exchange) {
        def path = uri.path
        def auth = exchange.requestHeaders.getFirst('Authorization') ?: ''
        if (path == '/sr-dispatcher/rest/api/1/jira/browser-token' && method == 'POST') {
            if (auth != 'Basic ' + "${user}:${apiToken}".bytes.encodeBase64()) return [401, [error: 'bad credentials']]
            return [200, [token: issueToken(), region: 'EU']]
        }
        if (!(auth.startsWith('JWT ') && auth.substring(4) in issuedTokens)) return [401, [error: 'no valid JWT']]
        def json = body ? new JsonSlurper().parseText(body) : null
        if (path == ADMIN + 'behaviours/typescript') return typeDefinitions == null ? [404, [error: path]] : [200, typeDefinitions]
        if (path.startsWith(API)) return collection(method, path.substring(API.length()).split('/') as List, json)
        switch (path.substring(ADMIN.length())) {
            case 'scriptevents':
                if (method == 'GET') return [200, [values: listeners]]
                listeners = json
                return [200, [:]]
            case 'script-variables':
                if (method == 'GET') return [200, [values: variables]]
                variables = json.scriptVariables
                return [204, '']
            case 'script-manager':
                return scriptManager(method, json)
        }
        if (path.startsWith(ADMIN + 'workflows-proxy/')) {
            def operation = path.substring(path.lastIndexOf('/') + 1)
            def jiraPath = [read: '', validate: '/update/validation', update: '/update'][operation]
            if (jiraPath == null) return [404, [error: operation]]
            return forward("/rest/api/3/workflows${jiraPath}", body)
        }
        [404, [error: path]]
    }

    private String issueToken() {
        def encode = { Map part -> JsonOutput.toJson(part).bytes.encodeBase64Url().toString() }
        def token = encode([alg: 'none']) + '.' +
                encode([sub: user, exp: (System.currentTimeMillis() / 1000 as long) + 3600,
                        context: [user: [accountId: "account-${user}".toString()]]]) + '.'
        issuedTokens << token
        token
    }

    private List collection(String method, List<String> parts, json) {
        def items = collections[parts[0]]
        if (items == null) return [404, [error: parts[0]]]
        if (method == 'GET') return [200, items.values() as List]
        if (method == 'POST' && parts.size() == 1) {
            if (!json.uuid || items.containsKey(json.uuid)) return [400, [error: "missing or taken uuid ${json.uuid}"]]
            if (parts[0] == 'scripted-fields') json.customFieldId = "customfield_${10000 + items.size()}".toString()
            items[json.uuid] = json
            return [200, json]
        }
        if (method == 'PUT' && parts.size() == 2) {
            if (!items.containsKey(parts[1])) return [404, [error: "no ${parts[1]}"]]
            items[parts[1]] = json
            return [200, json]
        }
        [405, [error: method]]
    }

    private List scriptManager(String method, json) {
        if (method == 'GET') return [200, tree()]
        if (method == 'POST') {
            if (files.values().any { it.path == json.path }) return [409, [error: "${json.path} exists"]]
            def id = UUID.randomUUID().toString()
            files[id] = [id: id, name: json.name, path: json.path, content: json.content]
            return [201, [id: id]]
        }
        if (!files.containsKey(json.id)) return [404, [error: "no file ${json.id}"]]
        files[json.id] = [id: json.id, name: json.name, path: json.path, content: json.content]
        [200, files[json.id]]
    }

    /** The files as a tree of folders, one folder for each directory in their paths. */
    private List tree() {
        List root = []
        files.values().sort { it.path }.each { file ->
            def level = root
            def prefix = ''
            (file.path.split('/') as List).init().each { segment ->
                prefix = prefix ? "${prefix}/${segment}" : segment
                def folder = level.find { it.type == 'folder' && it.name == segment }
                if (!folder) {
                    folder = [id: "folder:${prefix}", name: segment, type: 'folder', path: prefix, children: []]
                    level << folder
                }
                level = folder.children
            }
            level << [id: file.id, name: file.name, type: 'file', path: file.path, children: []]
        }
        root
    }

    private List forward(String jiraPath, String body) {
        def connection = (HttpURLConnection) new URL(siteUrl + jiraPath).openConnection()
        connection.requestMethod = 'POST'
        connection.doOutput = true
        connection.setRequestProperty('Content-Type', 'application/json')
        connection.setRequestProperty('Authorization', 'Basic ' + "${user}:${apiToken}".bytes.encodeBase64())
        connection.outputStream.withWriter('UTF-8') { it << body }
        def status = connection.responseCode
        def text = (status < 400 ? connection.inputStream : connection.errorStream)?.getText('UTF-8') ?: ''
        [status, text ? new JsonSlurper().parseText(text) : [:]]
    }
}
