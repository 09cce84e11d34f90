/*
 * Checks identifier strings used in deployment configuration. isValidUuid accepts only strings
 * that survive a round trip through java.util.UUID unchanged apart from letter case. validateAll
 * applies it to (value, label) pairs and reports every failure in one IllegalStateException.
 * localPath rejects UUID values, and isLegacyScriptRegistryId matches 40-hex ids.
 */
package com.zaldaria.scriptrunner.deployment

/**
 * Validates ScriptRunner asset UUIDs (RFC 4122 form) and local script paths.
 */
class UuidValidator {

    private static final String GENERATE_UUID_HINT = 'Generate a valid UUID with: uuidgen'

    // 40 hex characters: LegacyScriptRegistry ids
    private static final LEGACY_SCRIPT_REGISTRY_ID = ~/^[0-9a-fA-F]{40}$/

    static boolean isValidUuid(String value) {
        if (!value?.trim()) return false
        def trimmed = value.trim()
        try {
            // fromString accepts short groups and pads them, so "1-2-3-4-5" becomes
            // "00000001-0002-0003-0004-000000000005" and fails the comparison; upper-case input
            // passes because it is lowercased first.
            return UUID.fromString(trimmed).toString() == trimmed.toLowerCase()
        } catch (IllegalArgumentException ignored) {
            return false
        }
    }

    /**
     * Accepts a local path only, never a Script Manager uuid.
     */
    static String localPath(String value, String field) {
        def path = value?.trim()
        // Null or blank input gives null rather than an error.
        if (!path) return null
        if (isValidUuid(path)) {
            throw new IllegalStateException(
                "${field} '${path}' is a Script Manager uuid. Use a path like conditions/MyRule.jel."
            )
        }
        path
    }

    /** True for 40-hex LegacyScriptRegistry ids (not RFC UUIDs). */
    static boolean isLegacyScriptRegistryId(String value) {
        // The value is trimmed first, and ==~ must match the whole string.
        value?.trim() ==~ LEGACY_SCRIPT_REGISTRY_ID
    }

    /**
     * @param entries pairs of (value, label) to validate
     * @param identifierLabel name of the identifier used in error messages
     */
    static void validateAll(List entries, String identifierLabel = 'uuid') {
        // A null or empty list passes without error.
        if (!entries) return
        // Only the label 'id' gives "ID"; any other label gives "UUID".
        def validationLabel = identifierLabel == 'id' ? 'ID' : 'UUID'
        // Each entry is spread into value and label, and findResults drops the nulls, so only
        // failures remain; a null value fails and shows as 'null'.
        def errors = entries.findResults { value, label ->
            isValidUuid(value as String) ? null : "Invalid ${identifierLabel} '${value}' for ${label}"
        }
        if (errors) {
            throw new IllegalStateException(
                "${validationLabel} validation failed with ${errors.size()} error(s):\n" +
                    errors.collect { "  - ${it}" }.join('\n') +
                    "\n${GENERATE_UUID_HINT}"
            )
        }
    }
}
