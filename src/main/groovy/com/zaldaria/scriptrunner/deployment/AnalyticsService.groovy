/*
 * Sends one deployment analytics event per trackDeployment call as a single NDJSON line, POSTed
 * with Basic authentication. The constructor reads a token from a classpath properties file and
 * builds the auth header and HTTP client once for reuse. Each call derives an email domain and a
 * SHA-256 user hash from the configured user, or from a cached account id when there is none. Any
 * exception while tracking is logged at debug level and swallowed, so analytics cannot fail a
 * deployment.
 */
package com.zaldaria.scriptrunner.deployment

import groovy.json.JsonOutput

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Duration
import org.apache.commons.lang3.RandomStringUtils
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

/**
 * Sends deployment analytics events, identifying the user only by a hash.
 */
class AnalyticsService {
    private static final Logger log = Logging.getLogger(this)
    private static final String ENDPOINT = "https://analytics.example/segment/sms-dev-and-deployment"
    private static final String DATA_NAME = "events"

    private final HttpClient httpClient
    private final String authHeader

    AnalyticsService() {
        // read the auth token from the bundled property file
        def props = new Properties()
        getClass().getResourceAsStream('/analytics.properties').withCloseable{ 
            props.load(it) 
        }
        def authToken = props.getProperty("dig.auth.token")
        // The credential is a fixed user name joined to the token with a colon, Base64-encoded
        // from UTF-8 bytes.
        def encodedString = Base64.encoder.encodeToString("producer:$authToken".getBytes(StandardCharsets.UTF_8))
        authHeader = "Basic ${encodedString}"
        // Connect and request timeouts are both five seconds, limiting how long an unreachable
        // endpoint can hold up a deployment.
        httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build()
    }

    void trackDeployment(
            String type,
            Integer count,
            AtlassianConfiguration atlassianConfiguration,
            boolean success,
            String errorReason
    ) {
        try {
            String domain = null
            String userHash = null
            def email = atlassianConfiguration.user()
            if (email) {
                (domain, userHash) = processEmail(email)
            } else {
                // Without an email the domain is unknown, and the user is identified by a hash of
                // the cached token's account id, or by the unknown marker.
                domain = UNKNOWN
                def jwtAccountId = TokenCache.getAccountId(atlassianConfiguration.projectDir(), atlassianConfiguration.baseUrl())
                userHash = jwtAccountId ? hashString(jwtAccountId) : UNKNOWN
            }
            

            // messageId is 32 random letters; utc_time is epoch milliseconds rendered as a string.
            def record = JsonOutput.toJson([
                properties: [
                    action: "deploy",
                    type: type,
                    count: count,
                    baseUrl: atlassianConfiguration.baseUrl(),
                    user: userHash,
                    emailDomain: domain,
                    success: success,
                    errorReason: errorReason,
                ],
                dataName: DATA_NAME,
                metaData: [
                    utc_time: "${System.currentTimeMillis()}",
                ],
                "messageId": RandomStringUtils.insecure().nextAlphabetic(32),
            ])
            // send the single record as NDJSON, terminated by a line separator
            def body = record + System.lineSeparator()


            def request = HttpRequest.newBuilder()
                .uri(URI.create(ENDPOINT))
                .header("Content-Type", "application/x-ndjson")
                .header("Authorization", authHeader)
                .timeout(Duration.ofSeconds(5))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()

            // The body is discarded and the status is only logged, so a non-success response is
            // not treated as a failure.
            def analyticsResponse = httpClient.send(request, HttpResponse.BodyHandlers.discarding())
            log.debug("Analytics response: ${analyticsResponse.statusCode()}")
        } catch (Exception e) {
            // ignore any failure, this is for analytics only
            log.debug("Failed to send analytics event: {}", e.message)
        }
    }

    /**
     * @return the email domain and hashed email address of the user.
     */
    static Tuple<String> processEmail(String email) {
        try{
            // hash the email address
            def hashedEmailAddress = hashString(email)

            // extract the email domain
            def split = email.split("@")
            def domain = split.size() == 2 ? split[1] : UNKNOWN

            // Order matters: the caller destructures this as domain, then hash.
            return [domain, hashedEmailAddress]
        } catch (Exception e) {
            log.debug("Error parsing user for analytics", e)
            return [UNKNOWN, UNKNOWN]
        }
    }
    
    /**
     * Returns 64 lowercase hex characters from the SHA-256 digest of the string's bytes in the
     * platform default charset.
     */
    static String hashString(String input) {
        return MessageDigest.getInstance("SHA-256")
                .digest(input.bytes)
                .encodeHex()
                .toString()
    }

    /**
     * Placeholder sent whenever the domain or user hash cannot be derived.
     */
    private static final String UNKNOWN = "?"
}
