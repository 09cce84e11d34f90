/*
 * Turns an Atlassian site URL into its subdomain, then uses that subdomain to pick a mapping file
 * in a directory, so callers run extractSubdomain before findMappingFile.
 */
package com.zaldaria.scriptrunner.deployment.mapping

/**
 * Derives the Atlassian site subdomain from a site URL and finds the right
 * mapping file for it.
 */
class SiteResolver {

    /**
     * Extract the subdomain from an Atlassian site URL — the part before the
     * first dot of the hostname.
     */
    static String extractSubdomain(String atlassianSiteUrl) {
        new URL(atlassianSiteUrl.trim()).host.split('\\.')[0]
    }

    /**
     * Find the mapping file for {@code subdomain} in {@code rootDir}.
     * Prefers {@code mappings-<subdomain>.json}; falls back to a single
     * shared {@code mappings.json}. Returns {@code null} if neither exists.
     */
    static File findMappingFile(File rootDir, String subdomain) {
        def siteSpecific = new File(rootDir, "mappings-${subdomain}.json")
        // A site-specific file shadows the shared one even when both exist.
        if (siteSpecific.exists()) return siteSpecific
        def shared = new File(rootDir, "mappings.json")
        if (shared.exists()) return shared
        null
    }
}
