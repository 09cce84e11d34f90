/*
 * Holds one site's entity-type mappings in a read-only, insertion-ordered map; alias lookups
 * flatten every type's aliases into one list on each call.
 */
package com.zaldaria.scriptrunner.deployment.mapping

/**
 * All {@link EntityTypeMapping} blocks for a single Atlassian site (subdomain).
 */
class SiteMapping {

    /** The Atlassian site subdomain this mapping covers. */
    final String subdomain

    /** Keyed by entity type name. */
    final Map<String, EntityTypeMapping> byType

    SiteMapping(String subdomain, Map<String, EntityTypeMapping> byType) {
        this.subdomain = subdomain
        // Copying first keeps later changes to the caller's map from showing through.
        this.byType = Collections.unmodifiableMap(new LinkedHashMap<>(byType))
    }

    /** Every {@link AliasEntry} defined for this site, across all entity types. */
    List<AliasEntry> allAliases() {
        byType.values().collectMany { it.aliases }
    }

    /** Find the {@link AliasEntry} for a given alias string, or {@code null}. */
    AliasEntry findByAlias(String name) {
        // If an alias repeats across types, the entry from the earliest type in map order wins.
        allAliases().find { it.alias == name }
    }
}
