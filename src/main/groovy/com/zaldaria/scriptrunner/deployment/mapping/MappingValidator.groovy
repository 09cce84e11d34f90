/*
 * Checks a SiteMapping for structural problems, walking each entity type's aliases and their DC
 * keys while gathering messages into separate error and warning lists instead of stopping at the
 * first fault. Per-type checks cover the type name, alias names and prefixes, cloud IDs, blank or
 * repeated DC keys and user key prefixes. A final pass checks alias names across the whole
 * mapping. Warnings go to the Gradle logger, and any errors are joined into one
 * IllegalStateException.
 */
package com.zaldaria.scriptrunner.deployment.mapping

import org.gradle.api.logging.Logger

/**
 * Validates a SiteMapping for structural correctness.
 *
 * Collects ALL errors before throwing so the user sees everything wrong at once.
 */
class MappingValidator {

    /**
     * Returns normally when no errors were found, even if warnings were logged.
     */
    static void validate(SiteMapping siteMapping, Logger logger) {
        List<String> errors = []
        List<String> warnings = []

        siteMapping.byType.each { typeName, entityType ->

            // Check entity type is recognised
            if (!(typeName in MappingEntityTypes.ALL)) {
                errors << "Unknown entity type '${typeName}'. Supported types: ${MappingEntityTypes.ALL}"
            }

            // Both maps are created fresh for each entity type, so the same DC key or cloud ID
            // under two different types is not flagged. seenDcKeys maps each key to the first
            // alias that claimed it.
            Map seenDcKeys = [:]
            Map seenCloudIds = [:]

            entityType.aliases.each { alias ->
                // Check alias name is not blank
                if (!alias.alias?.trim()) {
                    errors << "Empty alias name found in entity type '${typeName}'"
                }

                // Check alias prefix for the entity type
                if (alias.alias?.trim() && !MappingEntityTypes.hasValidAliasPrefix(typeName, alias.alias)) {
                    errors << "Alias '${alias.alias}' in '${typeName}' must start with '${MappingEntityTypes.ALIAS_PREFIXES[typeName]}'"
                }

                // Check cloud ID is non-empty
                if (!alias.cloudId?.trim()) {
                    errors << "Empty or missing cloud ID in alias '${alias.alias}' of '${typeName}'"
                }

                // Warn on empty dcKeys list
                if (!alias.dcKeys) {
                    warnings << "Alias '${alias.alias}' in '${typeName}' has no DC key mappings"
                }

                alias.dcKeys.each { dcKey ->
                    // Check for empty/blank DC key
                    if (!dcKey?.trim()) {
                        errors << "Empty DC key in alias '${alias.alias}' of '${typeName}'"
                    }

                    // Check for duplicate DC keys
                    if (seenDcKeys.containsKey(dcKey)) {
                        errors << "DC key '${dcKey}' appears in both '${seenDcKeys[dcKey]}' and '${alias.alias}' under '${typeName}'. DC keys must be unique within an entity type."
                    } else {
                        seenDcKeys[dcKey] = alias.alias
                    }

                    // Check username prefix for users
                    if (typeName == 'users' && MappingEntityTypes.USER_PREFIXES.every {
                        !dcKey?.startsWith(it)
                    }) {
                        errors << "Invalid prefix for user DC key '${dcKey}' in alias '${alias.alias}'. Must start with one of: ${MappingEntityTypes.USER_PREFIXES}"
                    }
                }

                // Track cloud ID reuse for quality warnings
                if (alias.cloudId) {
                    // Counts aliases per cloud ID. For example, two aliases targeting the same ID
                    // reach a count of 2, which produces one warning below.
                    seenCloudIds[alias.cloudId] = (seenCloudIds[alias.cloudId] ?: 0) + 1
                }
            }

            // Warn if the same cloud ID is reused across aliases
            seenCloudIds.findAll { cloudId, count -> count > 1 }.keySet().each { cloudId ->
                warnings << "Cloud ID '${cloudId}' is the target of multiple aliases in '${typeName}'. This may indicate a multi-DC-to-single-Cloud migration."
            }
        }

        // Global alias uniqueness check — a single alias name must not appear more than once in the whole mapping
        def allAliasesByName = siteMapping.allAliases().groupBy { it.alias }
        // groupBy catches a repeated name within one type as well as across types, giving one
        // error per repeated name.
        allAliasesByName.findAll { name, list -> list.size() > 1 }.keySet().each { name ->
            def types = siteMapping.byType.findAll { typeName, et ->
                et.aliases.any { it.alias == name }
            }.keySet()
            errors << "Alias '${name}' is defined more than once (in: ${types}). Alias names must be unique across the entire mapping file."
        }

        // Log all warnings first
        warnings.each { logger.warn("Mapping warning: {}", it) }

        // Throw if any blocking errors were found
        if (errors) {
            // With two errors, the message reads "failed with 2 error(s):" followed by two lines,
            // each prefixed with "  - ".
            throw new IllegalStateException(
                "Mapping file validation failed with ${errors.size()} error(s):\n" +
                    (errors.collect { "  - ${it}" }.join('\n'))
            )
        }
    }
}
