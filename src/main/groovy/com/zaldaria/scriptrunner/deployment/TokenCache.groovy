/*
 * Caches a JWT and its base URL for each site in a properties file under the project's build
 * directory, named by a short SHA-256 prefix of the site URL. write decodes the token's exp claim
 * into epoch milliseconds and stores it beside the token. read reloads the file and returns a
 * SecurityConfig only while the token is more than a minute from expiry. It deletes the file
 * whenever the file is incomplete, expired or unreadable. getAccountId goes through read, then
 * decodes the same token's payload for the user's accountId.
 */
package com.zaldaria.scriptrunner.deployment

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

import java.security.MessageDigest

@Slf4j
class TokenCache {

    private static final String CACHE_FILE_PREFIX = '.sr-auth-'
    /**
     * Tokens count as expired this long before their exp claim, so one near the end of its life is
     * not handed out.
     */
    private static final long EXPIRY_BUFFER_MS = 60_000 // 60 seconds buffer before actual expiry

    /**
     * Read a cached JWT token for the given site.
     * Returns a SecurityConfig if a valid (non-expired) token is cached, null otherwise.
     */
    static AbstractExtensionDeploy.SecurityConfig read(File projectDir, String siteUrl) {
        def cacheFile = cacheFileFor(projectDir, siteUrl)
        if (!cacheFile.exists()) {
            return null
        }

        try {
            def props = new Properties()
            cacheFile.withInputStream { props.load(it) }

            def token = props.getProperty('token')
            def baseUrl = props.getProperty('baseUrl')
            // A missing expiresAt property yields null, which the expiry check below treats as
            // expired.
            def expiresAt = props.getProperty('expiresAt')?.toLong()

            if (!token || !baseUrl) {
                log.debug('Cached token is missing required fields')
                cacheFile.delete()
                return null
            }

            // Example: exp 1,000 seconds is stored as 1,000,000 ms and is rejected from 940,000 ms
            // onward; a stored 0 from a failed extraction is rejected too.
            if (!expiresAt || System.currentTimeMillis() >= (expiresAt - EXPIRY_BUFFER_MS)) {
                log.debug('Cached token has expired, removing cache file')
                cacheFile.delete()
                return null
            }

            def config = new AbstractExtensionDeploy.SecurityConfig()
            config.jwt = token
            config.baseUrl = baseUrl
            return config
        } catch (Exception e) {
            log.debug('Failed to read token cache: {}', e.message)
            cacheFile.delete()
            return null
        }
    }

    /**
     * Write a JWT token to the cache for the given site.
     */
    static void write(File projectDir, String siteUrl, String token, String baseUrl) {
        // Ensure build/ directory exists
        def buildDir = new File(projectDir, 'build')
        // cacheFileFor places the file inside build/, which must exist before the output stream
        // opens.
        buildDir.mkdirs()

        def props = new Properties()
        // Properties holds strings only, so the expiry is stored as text and read turns it back
        // into a number with toLong.
        props.putAll([token: token, baseUrl: baseUrl, expiresAt: extractExpiry(token).toString()])

        def cacheFile = cacheFileFor(projectDir, siteUrl)
        cacheFile.withOutputStream { props.store(it, null) }
        log.debug('Token cached to {}', cacheFile.absolutePath)
    }

    /**
     * Get the cache file path for the given site URL.
     * Uses a truncated SHA-256 hash of the site URL for the key.
     */
    private static File cacheFileFor(File projectDir, String siteUrl) {
        def hash = hashSiteUrl(siteUrl)
        return new File(projectDir, "build/${CACHE_FILE_PREFIX}${hash}")
    }

    /**
     * Get the atlassian accountId from the cached token for the given site.
     * Returns null if no valid cached token exists.
     */
    static String getAccountId(File projectDir, String siteUrl) {
        try {
            // When read returns null, reading jwt throws and the catch returns null, so an absent
            // or expired cache gives null.
            def cachedSecurityConfig = read(projectDir, siteUrl)
            def token = cachedSecurityConfig.jwt
            // The second dot-separated segment of a JWT is its base64url-encoded JSON payload.
            def payload = new String(Base64.urlDecoder.decode(token.split('\\.')[1]), 'UTF-8')
            def claims = new JsonSlurper().parseText(payload)
            // The ?. chain returns null when context, user or accountId is absent.
            return claims?.context?.user?.accountId
        } catch (Exception e) {
            log.debug('Failed to extract accountId from JWT: {}', e.message)
            return null
        }
    }

    private static String hashSiteUrl(String siteUrl) {
        def digest = MessageDigest.getInstance('SHA-256')
        def bytes = digest.digest(siteUrl.getBytes('UTF-8'))
        // Take first 12 hex chars for a short but unique key
        return bytes.collect { String.format('%02x', it) }.join('').take(12)
    }

    /**
     * Extract expiry time from JWT without verification.
     * Returns epoch milliseconds, or 0 if extraction fails.
     */
    private static Long extractExpiry(String token) {
        try {
            def payload = new String(Base64.urlDecoder.decode(token.split('\\.')[1]), 'UTF-8')
            // A missing exp claim becomes null here, which the next line turns into 0.
            def exp = new JsonSlurper().parseText(payload).exp as Long
            return exp ? exp * 1000 : 0  // convert seconds to millis
        } catch (Exception e) {
            log.debug('Failed to extract expiry from JWT: {}', e.message)
            return 0
        }
    }
}
