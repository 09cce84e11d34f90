/*
 * Stand-in for the GraphCMS content API: takes the upsertScript GraphQL mutation, checks the
 * bearer token and keeps the upserted entries in memory by id. It also answers plain GETs with
 * 200, as the ingestion server's import and publish endpoints do.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper

class GraphCmsStub {
    final Map<String, Map> entries = [:].asSynchronized()
    final List<String> calls = [].asSynchronized()
    final String token
    HttpServer server

    GraphCmsStub(String token) { this.token = token }

    GraphCmsStub start(int port = 0) {
        server = StubHttp.start(port) { String method, URI uri, String body, ex ->
            if (ex.requestHeaders.getFirst('Authorization') != "Bearer ${token}".toString()) {
                return [401, [errors: [[message: 'unauthorized']]]]
            }
            calls << "${method} ${uri.path}".toString()
            if (method == 'GET') {
                return [200, [status: 'started', path: uri.path]]
            }
            Map request = new JsonSlurper().parseText(body) as Map
            if (!(request.query as String)?.contains('upsertScript')) {
                return [200, [errors: [[message: 'unknown operation']]]]
            }
            Map variables = request.variables as Map
            if (!variables?.id) {
                return [200, [errors: [[message: 'id is required']]]]
            }
            entries[variables.id as String] = variables.data as Map
            [200, [data: [upsertScript: [id: variables.id]]]]
        }
        this
    }

    int getPort() { server.address.port }

    void stop() { server.stop(0) }
}
