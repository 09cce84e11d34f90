/*
 * Base for deployers that talk to an Atlassian site: it keeps the site configuration, turns the
 * configured user and token into a browser JWT plus the origin it applies to, and offers helpers
 * for subclasses. getSecurityConfig makes two chained HTTP calls, the first yielding the origin
 * used by the second, and caches the result per instance. withSavedHeaders lets a subclass run
 * Unirest calls without the global default headers, and getPluginVersion reads the build version
 * from a classpath manifest.
 */
package com.zaldaria

import groovy.transform.Memoized
import kong.unirest.Unirest
import kong.unirest.jackson.JacksonObjectMapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.util.jar.Manifest

abstract class AbstractExtensionDeploy {
    protected static final String DEPLOYMENT_TOOL_HEADER = "X-SR-Dev-And-Deployment"

    protected final AtlassianConfiguration atlassianConfiguration

    /**
     * Result of getSecurityConfig; baseUrl holds the origin returned by the servlet, not the
     * configured site URL.
     */
    static class SecurityConfig {
        String jwt
        String baseUrl
    }

    AbstractExtensionDeploy(AtlassianConfiguration atlassianConfiguration) {
        this.atlassianConfiguration = atlassianConfiguration
    }

    // Runs the closure with the Unirest default headers cleared and restores them afterwards
    protected static <T> T withSavedHeaders(Closure<T> closure) {
        def config = Unirest.config()
        def savedHeaders = config.defaultHeaders.all()
        config.clearDefaultHeaders()

        try {
            def response = closure.call()
            return response
        } catch (Exception ex) {
            // Failures are printed and rethrown, so the task fails instead of passing for a deploy.
            println "Error during Unirest operation: ${ex.message}"
            ex.printStackTrace(System.err)
            throw ex
        } finally {
            // Runs even when the closure throws, putting each saved header back on the shared
            // global Unirest config.
            savedHeaders.each {
                config.setDefaultHeader(it.name, it.value)
            }
        }
    }

    protected String getPluginVersion() {
        try {
            def manifestUrl = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF").find { it.toString().startsWith("jar:${AbstractExtensionDeploy.protectionDomain.codeSource?.location}!") }
            // With no manifest the method returns null; a manifest lacking the attribute, or any
            // error, gives "unknown" instead.
            if (manifestUrl) {
                String pluginVersion = null
                manifestUrl.withInputStream { stream ->
                    def manifest = new Manifest(stream)
                    def version = manifest.mainAttributes.getValue("Implementation-Version")
                    pluginVersion = version
                    return version
                }
                return pluginVersion ?: "unknown"
            }
            return null
        } catch (Exception e) {
            log.error("Error retrieving plugin version", e)
            return "unknown"
        }
    }

    /**
     * The method takes no arguments, so the first result, JWT included, is reused for the lifetime
     * of this instance.
     */
    @Memoized
    SecurityConfig getSecurityConfig() {
        def mapper = JacksonObjectMapperProvider.get()
        // Sets the process-wide Unirest mapper so the asObject(Map) calls below can parse the JSON
        // replies.
        Unirest.config().setObjectMapper(new JacksonObjectMapper(mapper))

        def atlassianUser = atlassianConfiguration.user
        def atlassianToken = atlassianConfiguration.token

        // Groovy asserts always run, so missing credentials fail here before any request is sent.
        assert atlassianUser: 'Atlassian user is not set'
        assert atlassianToken: 'Atlassian token is not set'

        def base = Unirest.get(atlassianConfiguration.baseUrl + "/plugins/servlet/ac/com.onresolve.jira.groovy.groovyrunner/scriptrunner-home?classifier=json&s=com.onresolve.jira.groovy.groovyrunner__scriptrunner-home")
                .basicAuth(atlassianUser, atlassianToken)
                .asObject(Map).body.origin

        // Posts to the origin read from the previous response, which is why the two calls must run
        // in this order.
        def jwtFetchResponse = Unirest.post(base + "/sr-dispatcher/rest/api/1/jira/browser-token")
                .basicAuth(atlassianUser, atlassianToken)
                .headers('Content-Type': "application/json")
                .body([
                        baseUrl: atlassianConfiguration.baseUrl
                ]).asObject(Map)

        def responseBody = jwtFetchResponse.body
        def jwt = responseBody.token

        return new SecurityConfig(
                jwt: jwt,
                baseUrl: base
        )
    }

    private static final Logger log = LoggerFactory.getLogger('com.zaldaria.AbstractExtensionDeploy')
}
