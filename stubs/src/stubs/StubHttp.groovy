/*
 * Stand-in helper for the stub servers: starts a loopback HTTP server and routes each exchange to
 * a closure that answers [status, body]; bodies that are not strings are sent as JSON.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput

class StubHttp {
    static HttpServer start(int port, Closure<List> handler) {
        def server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/') { HttpExchange ex ->
            List answer
            try {
                answer = handler(ex.requestMethod, ex.requestURI, ex.requestBody.getText('UTF-8'), ex)
            } catch (Exception e) {
                answer = [500, [error: e.toString()]]
            }
            def body = answer[1] instanceof String ? answer[1] : JsonOutput.toJson(answer[1])
            def bytes = body.getBytes('UTF-8')
            ex.responseHeaders.set('Content-Type', answer[1] instanceof String ? 'text/plain' : 'application/json')
            ex.sendResponseHeaders(answer[0] as int, bytes.length ?: -1)
            if (bytes.length) ex.responseBody.write(bytes)
            ex.close()
        }
        server.start()
        server
    }
}
