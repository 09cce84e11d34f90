/*
 * Gets a backend JWT and region-specific backend URL for deployment subclasses, and offers helpers
 * for making Unirest calls without the global default headers and for reading the plugin version.
 * getSecurityConfig tries three sources in order: a token cached under the project directory, a
 * basic-auth exchange of the configured user and token, and finally a browser login whose result
 * is written back to the cache. Because the method is @Memoized and takes no arguments, this runs
 * at most once per instance and later calls reuse the same SecurityConfig. It also installs a
 * Jackson object mapper on the process-wide Unirest configuration, which every later Unirest call
 * shares.
 */
package com.zaldaria.scriptrunner.deployment

import groovy.transform.Memoized
import kong.unirest.Unirest
import kong.unirest.jackson.JacksonObjectMapper
import org.apache.http.auth.AuthenticationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.util.jar.Manifest

/**
 * Base class for Atlassian product extensions deploy.
 */
abstract class AbstractExtensionDeploy {

    protected static final String DEPLOYMENT_TOOL_HEADER = 'X-SR-Dev-And-Deployment'
    protected final AtlassianConfiguration atlassianConfiguration
    /**
     * Only hosts ending with this suffix get a region subdomain prepended in buildBackendUrl.
     */
    private static final String REGIONALIZED_HOST_SUFFIX = 'connect.product.zaldaria.com'
    private static final Logger log = LoggerFactory.getLogger('com.zaldaria.scriptrunner.deployment.AbstractExtensionDeploy')

    /**
     * Constructor that accepts AtlassianConfiguration
     * 
     * @param atlassianConfiguration Configuration with baseUrl, user, token, backendHost and projectDir
     */
    AbstractExtensionDeploy(AtlassianConfiguration atlassianConfiguration) {
        this.atlassianConfiguration = atlassianConfiguration
    }

    /**
     * Gets the security config for the ScriptRunner backend.
     *
     * A token cached in the project directory is used if present.
     * Otherwise, if a user and token are configured, it fetches a JWT
     * from the backend.
     *
     * Otherwise, a browser window is opened to authenticate with
     * the backend.
     */
    @Memoized
    SecurityConfig getSecurityConfig() {
        // The mapper must be set before any request so that asObject(Map) in
        // fetchSecurityConfigViaApiToken can parse the JSON body; this changes the global Unirest
        // configuration.
        Unirest.config().setObjectMapper(new JacksonObjectMapper(JacksonObjectMapperProvider.get()))

        // The cache is keyed by project directory and site baseUrl; with no project directory the
        // cache is neither read nor written.
        if (atlassianConfiguration.projectDir()) {
            def cached = TokenCache.read(
                atlassianConfiguration.projectDir(),
                atlassianConfiguration.baseUrl()
            )
            if (cached) {
                log.info("Using cached ScriptRunner authentication token")
                return cached
            }
        }

        def atlassianUser = atlassianConfiguration.user()
        def atlassianToken = atlassianConfiguration.token()

        // Both values must be non-empty under Groovy truth; a blank user or token falls through to
        // the browser flow.
        if (atlassianUser && atlassianToken) {
            return fetchSecurityConfigViaApiToken(atlassianUser, atlassianToken)
        }

        log.info("No credentials found. Launching browser authentication...")
        def result = BrowserAuthFlow.authenticate(atlassianConfiguration.baseUrl(), atlassianConfiguration.backendHost())
        def regionBackendUrl = result.backendServer

        // Only browser results are cached; tokens obtained through fetchSecurityConfigViaApiToken
        // are never written to the cache.
        if (atlassianConfiguration.projectDir()) {
            TokenCache.write(
                atlassianConfiguration.projectDir(),
                atlassianConfiguration.baseUrl(),
                result.token,
                regionBackendUrl
            )
        }

        return new SecurityConfig(jwt: result.token, baseUrl: regionBackendUrl)
    }

    public SecurityConfig fetchSecurityConfigViaApiToken(String atlassianUser, String atlassianToken) {
        def backendHost = atlassianConfiguration.backendHost()
        // The backend host is used as given, and the request body is a JSON map holding only the
        // site baseUrl.
        def jwtFetchResponse = Unirest.post("https://" + backendHost + "/sr-dispatcher/rest/api/1/jira/browser-token")
            .basicAuth(atlassianUser, atlassianToken)
            .headers('Content-Type': 'application/json')
            .body([baseUrl: atlassianConfiguration.baseUrl()])
            .asObject(Map)

        // Any status other than 200, including other 2xx codes, is treated as a failed login.
        if (jwtFetchResponse.status != 200) {
            log.error(
                "Failed to authenticate with ScriptRunner backend.\n" +
                    "Double-check that your atlassianUser and atlassianToken in your ~/.gradle/gradle.properties file is correct.\n" +
                    "Common problems include:\n" +
                    "* An accidental whitespace character in the `atlassianToken=` line.\n" +
                    "* A scoped API token rather than a plain API token that lacks permissions to authenticate\n" +
                    "* An expired API token\n" +
                    "\n" +
                    "You can recreate a new API token if need be at https://id.atlassian.com/manage-profile/security/api-tokens.\n" +
                    "Detailed instructions on how to do so are at https://docs.zaldaria.com/sms/latest/scriptrunner-dev-and-deployment-tool/use-the-dev-and-deployment-tool.\n"
            )
            throw new AuthenticationException("Authentication with ScriptRunner Backend Failed with ${jwtFetchResponse.status}")
        }

        def responseBody = jwtFetchResponse.body
        def jwt = responseBody.token
        // The region may be absent from the response; buildBackendUrl then returns the bare host.
        String region = responseBody.region

        def regionBackendUrl = buildBackendUrl(backendHost, region)

        return new SecurityConfig(jwt: jwt, baseUrl: regionBackendUrl)
    }

    /**
     * Executes a closure with temporarily cleared Unirest default headers.
     * After execution completes (success or failure), the previous headers are restored.
     * An exception thrown by the closure is printed to stderr and rethrown.
     *
     * @param closure The operation to perform with cleared headers
     * @return The result of the closure
     */
    protected static <T> T withSavedHeaders(Closure<T> closure) {
        // Default headers are global to Unirest, so clearing them affects every concurrent caller
        // until the finally block puts them back.
        def config = Unirest.config()
        // Save current default headers
        def savedHeaders = config.defaultHeaders.all()

        // Clear all default headers
        config.clearDefaultHeaders()

        try {
            // Execute the operation while headers are cleared
            return closure.call()
        } catch (Exception e) {
            // Rethrown, so the task fails instead of passing for a deploy.
            println "Error during Unirest operation: ${e.message}"
            e.printStackTrace(System.err)
            throw e
        } finally {
            // Restore saved headers
            savedHeaders.each { header ->
                config.setDefaultHeader(header.name, header.value)
            }
        }
    }

    /**
     * Gets the version of this plugin from the JAR MANIFEST.MF.
     * 
     * @return The plugin version, "unknown" if it is not set or cannot be read,
     *         or null if there is no manifest
     */
    protected String getPluginVersion() {
        try {
            def manifestUrl = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF").find { it.toString().startsWith("jar:${AbstractExtensionDeploy.protectionDomain.codeSource?.location}!") }
            if (manifestUrl) {
                String pluginVersion = null
                // The stream is closed by withInputStream once the attribute is read.
                manifestUrl.withInputStream { stream ->
                    def manifest = new Manifest(stream)
                    pluginVersion = manifest.mainAttributes.getValue("Implementation-Version")
                }
                // The Elvis operator maps both a missing and an empty Implementation-Version to
                // "unknown".
                return pluginVersion ?: "unknown"
            }
            // Null here means no manifest resource was found, which callers can tell apart from
            // "unknown".
            return null
        } catch (Exception e) {
            log.error("Error retrieving plugin version", e)
            return "unknown"
        }
    }

    private static String buildBackendUrl(String backendHost, String region) {
        // Both conditions are needed: a null or empty region, or a host without the suffix, both
        // give the plain https URL.
        if (region && backendHost.endsWith(REGIONALIZED_HOST_SUFFIX)) {
            // toString turns the GString into a String so that the declared return type and later
            // string comparisons behave predictably.
            return "https://${region.toLowerCase()}.${backendHost}".toString()
        }
        return "https://${backendHost}".toString()
    }

    /**
     * jwt holds the backend token and baseUrl holds the full https backend URL, with any region
     * prefix already applied.
     */
    static class SecurityConfig {
        String jwt
        String baseUrl // base url for backend
    }

}
