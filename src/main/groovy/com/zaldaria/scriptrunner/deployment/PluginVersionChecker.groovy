/*
 * Looks up the latest release of this plugin while a deployment runs, and afterwards warns when
 * the running version is not that release. The release is read from the <release> element of the
 * Maven metadata at the URL in the system property
 * com.zaldaria.scriptrunner.deployment.versionCheckUrl; with no URL, or when the lookup fails or
 * takes more than five seconds, or when the plugin's own version is unknown, nothing is reported.
 */
package com.zaldaria.scriptrunner.deployment

import org.gradle.api.logging.Logger

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class PluginVersionChecker {

    static final String VERSION_CHECK_URL_PROPERTY = 'com.zaldaria.scriptrunner.deployment.versionCheckUrl'

    static CompletableFuture<String> startCheck() {
        def url = System.getProperty(VERSION_CHECK_URL_PROPERTY)
        if (!url) {
            return CompletableFuture.completedFuture(null)
        }
        CompletableFuture.supplyAsync {
            def metadata = new URL(url).getText(connectTimeout: 5000, readTimeout: 5000)
            new XmlSlurper().parseText(metadata).versioning.release.text() ?: null
        }
    }

    static void awaitAndWarn(Logger logger, CompletableFuture<String> check) {
        String latest
        try {
            latest = check.get(5, TimeUnit.SECONDS)
        } catch (Exception e) {
            logger.debug('Plugin version check failed: {}', e.message)
            return
        }
        def current = currentVersion()
        if (latest && current && latest != current) {
            logger.warn("A newer version of the ScriptRunner deployment plugin is available: ${latest} (you are using ${current}).")
        }
    }

    /** The Implementation-Version of this plugin's jar; null when unknown, e.g. outside a jar. */
    private static String currentVersion() {
        PluginVersionChecker.package?.implementationVersion
    }
}
