/*
 * Runs a loopback HTTP server that waits for one browser callback carrying a token and hands it to
 * a caller blocked in awaitResult. start binds an OS-chosen port and registers /callback and
 * /health; handleCallback gates /callback on isTrustedOrigin, answers CORS preflight, parses the
 * form body and completes the shared CompletableFuture with an AuthResult, or exceptionally on
 * denial. awaitResult waits up to TIMEOUT_SECONDS and stops the server in every outcome, so start
 * must run first and port is only meaningful after it. A wrong state or missing token gets a 400
 * but leaves the future pending, so the caller keeps waiting for a later valid callback or the
 * timeout.
 */
package com.zaldaria.scriptrunner.deployment

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import groovy.util.logging.Slf4j

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.apache.http.auth.AuthenticationException

/**
 * Lightweight HTTP server that runs on a random loopback port to receive the browser
 * authentication callback. Uses a CompletableFuture so callers can block until the
 * callback arrives without managing threads directly.
 */
@Slf4j
class BrowserAuthServer {

    /**
     * Upper bound in seconds that awaitResult blocks before giving up.
     */
    private static final long TIMEOUT_SECONDS = 120

    private HttpServer server
    /**
     * Written by the server's handler thread and read by the awaitResult thread; once completed,
     * later complete calls have no effect, so only the first outcome counts.
     */
    private final CompletableFuture<AuthResult> resultFuture = new CompletableFuture<>()
    private final String expectedState
    private final String backendHost
    /**
     * Zero until start runs, then the port the OS assigned.
     */
    int port

    /**
     * Data class holding the result of the browser auth callback
     */
    static class AuthResult {
        String token
        String backendServer
    }

    /**
     * @param expectedState The state parameter to verify against the callback (CSRF protection)
     * @param backendHost The backend host, also accepted as a trusted origin
     */
    BrowserAuthServer(String expectedState, String backendHost) {
        this.expectedState = expectedState
        this.backendHost = backendHost
    }

    /**
     * Starts the HTTP server on a random available port and sets up the /callback endpoint
     */
    void start() {
        // Port 0 lets the OS pick any free port and backlog 0 takes the system default; binding to
        // loopback keeps the listener off other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        port = server.address.port

        server.createContext("/callback") { HttpExchange exchange ->
            handleCallback(exchange)
        }

        // Health check endpoint
        server.createContext("/health") { HttpExchange exchange ->
            sendResponse(exchange, 200, "ok")
        }

        server.start()
        log.debug("Auth callback server started on port {}", port)
    }

    /**
     * Handles the auth callback by parsing the form body, verifying
     * state for CSRF protection, completing the future, and sending a response
     */
    private void handleCallback(HttpExchange exchange) {
        def origin = exchange.requestHeaders.getFirst("Origin")

        // Require a trusted Origin.
        if (origin) {
            if (!isTrustedOrigin(origin)) {
                exchange.sendResponseHeaders(403, -1)
                return
            }

            // Preflight is answered before any body parsing so the browser can go on to send the
            // cross-origin form POST.
            if (exchange.requestMethod == "OPTIONS") {
                exchange.responseHeaders.set("Access-Control-Allow-Origin", origin)
                exchange.responseHeaders.set("Access-Control-Allow-Methods", "POST, OPTIONS")
                exchange.responseHeaders.set("Access-Control-Allow-Headers", "Content-Type")
                exchange.responseHeaders.set("Vary", "Origin")
                exchange.sendResponseHeaders(204, -1)
                return
            }

            if (exchange.requestMethod != "POST") {
                sendResponse(exchange, 405, "method not allowed")
                return
            }

            def params = parseFormBody(exchange)

            // Check for explicit denial
            if (params['denied'] == "true") {
                sendResponse(exchange, 200, "denied")
                // The reply is sent before completing because completion can wake awaitResult,
                // whose finally stops the server immediately.
                resultFuture.completeExceptionally(new AuthenticationException("Authentication was denied by the user"))
                return
            }

            // Validate state to prevent CSRF attacks
            if (params['state'] != expectedState) {
                sendResponse(exchange, 400, "state mismatch")
                log.error("State mismatch in auth callback. Got: {}", params['state'])
                return
            }

            // Validate required fields
            if (!params['token']) {
                sendResponse(exchange, 400, "missing token")
                log.error("Missing token in auth callback")
                return
            }

            sendResponse(exchange, 200, "ok")

            def result = new AuthResult()
            result.token = params['token']
            result.backendServer = origin
            resultFuture.complete(result)
        } else {
            sendResponse(exchange, 403, "Origin header was null or empty. ")
        }
    }

    /**
     * Sends a plain text response with CORS headers when the request origin is trusted.
     */
    private void sendResponse(HttpExchange exchange, int statusCode, String body) {
        def origin = exchange.requestHeaders.getFirst("Origin")
        def bytes = body.getBytes("UTF-8")
        exchange.responseHeaders.set("Content-Type", "text/plain")

        // Rechecked here because /health also calls this, so CORS headers are added only for
        // origins that isTrustedOrigin accepts.
        if (isTrustedOrigin(origin)) {
            exchange.responseHeaders.set("Access-Control-Allow-Origin", origin)
            exchange.responseHeaders.set("Vary", "Origin")
        }

        exchange.sendResponseHeaders(statusCode, bytes.length)
        exchange.responseBody.write(bytes)
        exchange.responseBody.close()
    }

    /**
     * Blocks until the callback is received or the timeout expires
     */
    AuthResult awaitResult() {
        try {
            // A denial surfaces as an ExecutionException wrapping the AuthenticationException;
            // only a timeout is rewrapped below.
            return resultFuture.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (TimeoutException e) {
            throw new RuntimeException(
                    "Browser authentication timed out after ${TIMEOUT_SECONDS} seconds. " +
                    "Please try again and complete the authentication in your browser.")
        } finally {
            // Runs for success, timeout and failure alike, so the port is released whichever way
            // the wait ends.
            stop()
        }
    }

    /**
     * Shuts down the HTTP server
     */
    void stop() {
        if (server) {
            // A delay of 0 closes at once without waiting for open exchanges to finish.
            server.stop(0)
            log.debug("Auth callback server stopped")
        }
    }

    /**
     * Validates that a request Origin header points to a trusted origin.
     */
    private boolean isTrustedOrigin(String origin) {
        if (!origin) {
            return false
        }

        try {
            def host = URI.create(origin).host?.toLowerCase()
            if (!host) {
                return false
            }

            // Each suffix starts with a dot, so only subdomains match, never the bare domain
            // itself; backendHost must match the whole host, compared case-insensitively.
            return host.endsWith(".atlassian.net") ||
                    host.endsWith(".atl-paas.net") ||
                    host.endsWith(".connect.product.zaldaria.com") ||
                    host == backendHost?.toLowerCase()
        } catch (Exception ignored) {
            return false
        }
    }

    /**
     * Parses a URL-encoded form body from the request
     */
    private static Map<String, String> parseFormBody(HttpExchange exchange) {
        def body = exchange.requestBody.getText("UTF-8")
        if (!body) return [:]

        // Splitting with limit 2 keeps later "=" signs in the value: "state=ab&token=x%3Dy&denied"
        // gives state "ab", token "x=y", denied "". A repeated key keeps its last value.
        return body.split("&").collectEntries { param ->
            def parts = param.split("=", 2)
            [(URLDecoder.decode(parts[0], "UTF-8")): (parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "")]
        }
    }
}
