/*
 * Runs a browser login for a command-line tool: a random state value is generated, a local
 * BrowserAuthServer is started with it, and the browser is sent to a page on the Jira instance
 * whose query carries the server's port and that state. The caller then blocks until the server
 * yields an AuthResult, and the server is stopped however that wait ends. Opening the browser
 * tries the Desktop API, then a platform command, then prints the URL for manual use.
 */
package com.zaldaria.scriptrunner.deployment

import groovy.util.logging.Slf4j

import java.awt.Desktop

/**
 * Coordinates the browser-based authentication flow:
 * 1. Starts a local HTTP server
 * 2. Opens the user's browser to the Atlassian Forge auth page
 * 3. Waits for the user to authenticate and the token to be received
 */
@Slf4j
class BrowserAuthFlow {

    private static final String FORGE_APP_KEY = "com.onresolve.jira.groovy.groovyrunner"

    /**
     * Run the full browser auth flow.
     *
     * @param baseUrl The base URL of the Jira instance
     * @param backendHost The backend host for the server
     * @return The AuthResult received by the local server
     */
    static BrowserAuthServer.AuthResult authenticate(String baseUrl, String backendHost) {
        // The same random value goes to the server and into the URL, tying this run's server to
        // the page it opens.
        def state = UUID.randomUUID().toString()
        def server = new BrowserAuthServer(state, backendHost)

        try {
            server.start()
            def port = server.port

            def authUrl = buildAuthUrl(baseUrl, port, state)

            if (openBrowser(authUrl)) {
                println "A browser window has been opened for authentication."
                println "Please approve the request in your browser..."
            } else {
                println ""
                println "Open this URL in your browser to authenticate:"
                println ""
                println "  ${authUrl}"
                println ""
                println "Waiting for authentication..."
            }

            // Blocks until the server returns a result, and the finally block stops the server
            // even if this throws.
            return server.awaitResult()
        } finally {
            server.stop()
        }
    }

    private static String buildAuthUrl(String baseUrl, int port, String state) {
        def encodedState = URLEncoder.encode(state, "UTF-8")
        // Only state is encoded, which leaves a UUID unchanged, while baseUrl is used as given, so
        // a trailing slash gives a double slash.
        return "${baseUrl}/plugins/servlet/ac/${FORGE_APP_KEY}/dev-tool-auth?port=${port}&state=${encodedState}"
    }

    /**
     * Try to open the default browser. Returns true if successful.
     */
    private static boolean openBrowser(String url) {
        // Try Desktop API first
        try {
            if (Desktop.isDesktopSupported() && Desktop.desktop.isSupported(Desktop.Action.BROWSE)) {
                Desktop.desktop.browse(new URI(url))
                return true
            } else {
                // When Desktop browsing is unavailable an error is logged, but control still falls
                // through to the platform commands below.
                log.error("Could not open web browser to collect JWT token for authentication. " +
                        "If you're using the ScriptRunner Dev & Deployment tool in a context without a browser, " +
                        "consider using an Atlassian developer instead token.")

            }
        } catch (Exception e) {
            log.debug("Failed to open browser: {}", e.message)
        }

        // Fallback to OS-specific commands
        try {
            def os = System.getProperty("os.name", "").toLowerCase()
            if (os.contains("mac")) {
                // Returning true only means the process launched, since its exit status is not
                // checked.
                Runtime.runtime.exec(["open", url] as String[])
                return true
            } else if (os.contains("linux")) {
                Runtime.runtime.exec(["xdg-open", url] as String[])
                return true
            } else if (os.contains("win")) {
                // cmd treats these characters as operators, so they are escaped
                Runtime.runtime.exec(["cmd", "/c", "start", url.replaceAll(/([&|<>^])/, '^$1')] as String[])
                return true
            }
        } catch (Exception e) {
            log.debug("Failed to open browser via OS command: {}", e.message)
        }

        return false
    }
}
