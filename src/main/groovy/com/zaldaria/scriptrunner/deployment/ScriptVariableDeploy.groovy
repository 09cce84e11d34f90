/*
 * Merges the declared script variables into the remote collection and writes the result back as
 * one list. add() checks the whole batch with validate() before any request. Then, inside
 * withSavedHeaders, it reads the current list through fetchExisting(), drops entries whose names
 * are being redeployed, appends the declared ones and sends the result with putVariables(). Both
 * requests are signed with one security config, fetched once per deploy. A read that returns no
 * values list stops the deploy before the PUT.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.commons.dtos.ScriptVariableDto

import kong.unirest.Unirest

/**
 * Deploys script variables.
 *
 * The API only exposes the whole collection, so adding or replacing one variable means
 * replacing the whole list: a deploy reads the existing variables, replaces the ones it
 * declares and leaves the others untouched, then sends the complete list back.
 */
class ScriptVariableDeploy extends AbstractExtensionDeploy {

    private static final String ENDPOINT = 'sr-dispatcher/jira/admin/token/script-variables'
    /**
     * Names start with one or more capitals and continue with capitals, digits or underscores; for
     * example, API_KEY_2 matches, while 2KEY and apiKey do not.
     */
    private static final String NAME_PATTERN = /^[A-Z]+[A-Z0-9_]*$/
    private static final int MAX_NAME_LENGTH = 32
    private static final int MAX_VALUE_LENGTH = 3000

    ScriptVariableDeploy(AtlassianConfiguration atlassianConfiguration) {
        super(atlassianConfiguration)
    }

    /**
     * Add or replace the declared script variables, leaving any others untouched.
     */
    void add(List<ScriptVariableDto> scriptVariables) {
        // A null or empty list returns before validation or any request, so nothing is read or
        // written.
        if (!scriptVariables) {
            return
        }
        validate(scriptVariables)

        def config = getSecurityConfig()
        withSavedHeaders {
            Set<String> deployedNames = scriptVariables*.name as Set
            // Existing entries are maps and the declared ones are DTOs, matched only by name, so a
            // redeployed variable replaces its old entry instead of duplicating it; for example,
            // existing [A, B] with declared [B] gives [A, new B].
            def merged = fetchExisting(config)
                    .findAll { !deployedNames.contains(it.name) }
            merged.addAll(scriptVariables)

            putVariables(config, merged)
        }
    }

    static void validate(List<ScriptVariableDto> scriptVariables) {
        List<String> errors = []

        // Problems are collected rather than thrown one by one, so a single failure reports every
        // invalid variable at once.
        scriptVariables.each { variable ->
            def name = variable.name
            if (!name) {
                errors << 'a script variable is missing a name.'
                // Returning from the closure skips only this variable's remaining checks, since
                // the other messages need a name to identify it.
                return
            }
            if (!(name ==~ NAME_PATTERN)) {
                errors << "'${name}' is not a valid name. Names must start with a letter and contain " +
                        'only capital letters, digits and underscores.'
            }
            if (name.length() > MAX_NAME_LENGTH) {
                errors << "'${name}' is ${name.length()} characters; names are limited to ${MAX_NAME_LENGTH}."
            }

            // Groovy truth rejects both a null value and an empty string here.
            if (!variable.value) {
                errors << "'${name}' has no value."
            } else if (variable.value.length() > MAX_VALUE_LENGTH) {
                errors << "the value of '${name}' is ${variable.value.length()} characters; values " +
                        "are limited to ${MAX_VALUE_LENGTH}."
            }
        }

        // Each name may be declared only once per deploy.
        scriptVariables*.name.findAll { it }.countBy { it }.findAll { it.value > 1 }.each { name, count ->
            errors << "'${name}' is declared ${count} times. Names must be unique."
        }

        if (errors) {
            throw new IllegalStateException('Cannot deploy script variables:\n' +
                    errors.collect { "  - ${it}" }.join('\n'))
        }
    }

    /**
     * Read the current collection.
     *
     * The key is required rather than defaulted: putVariables() sends the whole collection
     * straight back, so silently reading an absent key as empty would PUT the caller's
     * declared variables as the complete set and delete everything else without warning.
     */
    protected List<Map<String, Object>> fetchExisting(SecurityConfig config) {
        def response = Unirest.get("${config.baseUrl}/${ENDPOINT}")
                .header('Authorization', 'JWT ' + config.jwt)
                .asObject(Map)

        if (response.status == 200) {
            return requireValues(response.body)
        }
        // This line is reached only when the status is not 200, so the assertion fails with the
        // status in its message.
        assert response.status == 200 : "Failed to read existing script variables (HTTP ${response.status})."
    }

    /** Extract the collection from a response body, or refuse to continue without it. */
    static List requireValues(Map body) {
        // Safe navigation lets a null body fall through to the same refusal as a missing or
        // non-list values entry.
        def existing = body?['values']
        if (!(existing instanceof List)) {
            throw new IllegalStateException('Could not read the existing script variables: the response ' +
                    'had no "values" list. Not deploying, because a deploy replaces the whole collection.')
        }
        return existing as List
    }

    protected void putVariables(SecurityConfig config, List allVariables) {
        def response = Unirest.put("${config.baseUrl}/${ENDPOINT}")
                .header('Authorization', 'JWT ' + config.jwt)
                .header('Content-Type', 'application/json')
                .header(DEPLOYMENT_TOOL_HEADER, getPluginVersion())
                .body([scriptVariables: allVariables])
                .asString()

        // Success is exactly 204; any other status, including 200, fails, and the response body is
        // included in the message.
        assert response.status == 204 : "Failed to deploy script variables (HTTP ${response.status}): ${response.body}"
    }
}
