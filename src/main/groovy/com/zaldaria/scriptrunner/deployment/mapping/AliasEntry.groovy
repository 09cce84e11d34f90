/*
 * Holds one alias with its cloud ID and the DC site keys it maps to.
 */
package com.zaldaria.scriptrunner.deployment.mapping

/**
 * A single (source alias → DC reference) entry.
 */
class AliasEntry {
    final String alias
    final String cloudId
    final List<String> dcKeys  // DC site keys where this alias exists

    AliasEntry(String alias, String cloudId, List<String> dcKeys) {
        this.alias = alias
        this.cloudId = cloudId
        // The list is copied before wrapping, so later edits to the caller's list are not seen,
        // and a null list throws.
        this.dcKeys = Collections.unmodifiableList(new ArrayList<>(dcKeys))
    }
}
