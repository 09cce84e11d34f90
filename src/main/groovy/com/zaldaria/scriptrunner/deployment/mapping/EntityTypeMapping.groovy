/*
 * Groups the alias entries of one entity type under that type's name, one instance per type in a
 * site.
 */
package com.zaldaria.scriptrunner.deployment.mapping

/** Mapping for one entity type (e.g. "issueTypes" or "filters") within a site. */
class EntityTypeMapping {
    final String typeName
    final List<AliasEntry> aliases

    EntityTypeMapping(String typeName, List<AliasEntry> aliases) {
        this.typeName = typeName
        // The copy stops later edits to the caller's list from showing through the read-only view.
        this.aliases = Collections.unmodifiableList(new ArrayList<>(aliases))
    }
}
