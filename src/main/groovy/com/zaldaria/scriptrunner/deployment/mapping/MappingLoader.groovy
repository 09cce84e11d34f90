/*
 * Reads a mappings JSON file into a SiteMapping for one subdomain. load parses the file into a map
 * and uses the file name to decide whether the whole document is the site block or a map of
 * subdomains to blocks. toSiteMapping then turns each entity type's alias map into AliasEntry
 * objects grouped in EntityTypeMapping instances.
 */
package com.zaldaria.scriptrunner.deployment.mapping

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Loads a site's mapping from a mappings JSON file.
 *
 * Files whose name starts with "mappings-" are the site block itself; any other file is
 * expected to be keyed by site subdomain and this loader extracts the requested subdomain's block.
 */
class MappingLoader {

    private static final ObjectMapper JSON = new ObjectMapper()

    /** Loads a SiteMapping from a mappings JSON file, transparently handling shared vs site-specific formats. */
    static SiteMapping load(File mappingFile, String subdomain) {
        def raw = JSON.readValue(mappingFile, Map)
        // The file name alone picks the format, so "mappings-acme.json" is used whole while any
        // other name must contain the subdomain as a top-level key.
        def siteSpecific = mappingFile.name.startsWith("mappings-")
        def siteBlock = siteSpecific ? raw : extractSiteBlock(raw, subdomain, mappingFile)
        return toSiteMapping(subdomain, siteBlock as Map)
    }

    private static Map<String, Object> extractSiteBlock(Map<String, Object> raw, String subdomain, File file) {
        // A missing subdomain fails here with the available keys listed, rather than passing on a
        // null block.
        if (!raw.containsKey(subdomain)) {
            throw new IllegalStateException("Site '${subdomain}' not found in ${file.name}. Available sites: ${raw.keySet()}")
        }
        return raw[subdomain] as Map
    }

    private static SiteMapping toSiteMapping(String subdomain, Map<String, Object> siteBlock) {
        def byType = siteBlock.collectEntries { Object typeName, Object aliasesRaw ->
            def aliases = (aliasesRaw as Map).collect { Object aliasName, Object dcMapRaw ->
                def dcMap = (dcMapRaw ?: [:]) as Map
                // A null alias value becomes an empty map, giving a null cloudId and no keys;
                // otherwise cloudId is the first Groovy-truthy value and dcKeys keeps every key.
                return new AliasEntry(aliasName as String, dcMap.values().find(), dcMap.keySet().toList())
            }
            [(typeName as String): new EntityTypeMapping(typeName as String, aliases)]
        }
        return new SiteMapping(subdomain, byType)
    }
}
