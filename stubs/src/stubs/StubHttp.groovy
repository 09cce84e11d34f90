/*
 * Stand-in helper for the stub servers: starts a loopback HTTP server, or HTTPS with a self-signed
 * certificate for localhost that this JVM then trusts, and routes each exchange to a closure that
 * answers [status, body]; bodies that are not strings are sent as JSON.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.security.KeyStore
import groovy.json.JsonOutput

class StubHttp {
    static HttpServer start(int port, Closure<List> handler, boolean https = false) {
        def address = new InetSocketAddress(InetAddress.loopbackAddress, port)
        def server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0)
        if (https) {
            ((HttpsServer) server).httpsConfigurator = new HttpsConfigurator(selfSignedContext())
        }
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

    /** Makes a key pair with keytool, serves it, and points this JVM's trust store at it. */
    private static SSLContext selfSignedContext() {
        def file = File.createTempFile('stub-tls', '.p12')
        file.delete()
        def keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
        def process = [keytool, '-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048',
                       '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost,ip:127.0.0.1', '-validity', '2',
                       '-storetype', 'PKCS12', '-keystore', file.path, '-storepass', 'changeit'].execute()
        process.waitForProcessOutput(new StringBuilder(), System.err)
        assert process.exitValue() == 0: 'keytool failed'
        def keyStore = KeyStore.getInstance('PKCS12')
        file.withInputStream { keyStore.load(it, 'changeit'.toCharArray()) }
        def keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.defaultAlgorithm)
        keyManagers.init(keyStore, 'changeit'.toCharArray())
        def context = SSLContext.getInstance('TLS')
        context.init(keyManagers.keyManagers, null, null)
        System.setProperty('javax.net.ssl.trustStore', file.path)
        System.setProperty('javax.net.ssl.trustStorePassword', 'changeit')
        System.setProperty('javax.net.ssl.trustStoreType', 'PKCS12')
        context
    }
}
