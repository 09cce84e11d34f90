/*
 * Rewrites behaviour mappings so that project keys and issue type names become numeric IDs, looked
 * up through Jira REST API version 3 endpoints with the configured user and token.
 * resolveBehaviourMappings walks each mapping entry. It resolves the project first, then resolves
 * each issue type name against that project's issue types, or against a site-wide name index when
 * the project is the wildcard. fetchProject fills the two per-project caches together, on demand.
 * The site-wide index is fetched once, lazily. A key or name that cannot be resolved raises
 * IllegalArgumentException.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.commons.model.behaviours.Behaviours
import com.zaldaria.sr.cloud.commons.model.behaviours.ImmutableBehaviours
import groovy.util.logging.Slf4j
import kong.unirest.Unirest

import java.util.concurrent.ConcurrentHashMap

/**
 * The caches belong to each instance, so lookups made for one behaviour are reused by later calls
 * on the same resolver.
 */
@Slf4j
class AtlassianIdResolver {

    /**
     * Wildcard value for mappings, indicating that they should apply to all Atlassian projects and issue types.
     */
    private static final String WILDCARD = 'all'

    /**
     * Supplies the base URL and credentials for every request, and the details quoted in error
     * messages.
     */
    private final AtlassianConfiguration atlassianConfiguration

    /**
     * Maps uppercase project key to project ID.
     */
    protected Map<String, String> projectKeyToId = new ConcurrentHashMap<>()

    /**
     * Maps project ID to a map of issue type name to issue type ID.
     */
    protected Map<String, Map<String, String>> projectIssueTypes = new ConcurrentHashMap<>()

    /**
     * Maps issue type name to issue type IDs. Includes all issue types for all projects.
     */
    protected Map<String, List<String>> allIssueTypes = null

    AtlassianIdResolver(AtlassianConfiguration atlassianConfiguration) {
        this.atlassianConfiguration = atlassianConfiguration
    }

    /**
     * Resolve project keys and issue type names in behaviour mappings to their corresponding IDs.
     */
    Behaviours resolveBehaviourMappings(Behaviours behaviour) {
        // Empty mappings return at once, with no network calls.
        if (behaviour.mappings().isEmpty()) {
            return behaviour
        }

        // Example: {'abc': ['Bug']} resolves 'abc' to '10000' through a fetch, then 'Bug' to
        // ['10001'], giving {'10000': ['10001']}. If two keys resolve to the same ID, the later
        // entry replaces the earlier one.
        Map<String, Set<String>> resolved = behaviour.mappings().collectEntries { projectKeyOrId, issueTypeNamesOrIds ->
            String resolvedProjectId = resolveProjectKey(projectKeyOrId)
            // collectMany flattens the lists because a wildcard name can yield several IDs, and
            // the Set conversion drops duplicate IDs.
            Set<String> resolvedIssueTypeIds = issueTypeNamesOrIds.collectMany {
                resolveIssueTypeNames(it, resolvedProjectId, projectKeyOrId)
            } as Set
            [ resolvedProjectId, resolvedIssueTypeIds ]
        }
        // When every entry was already an ID or a wildcard, the rebuilt map equals the original,
        // so the input is returned unchanged and nothing is logged.
        if (resolved == behaviour.mappings()) {
            return behaviour
        }

        log.info("Resolved behaviour '{}' mappings: {} -> {}", behaviour.name(), behaviour.mappings(), resolved)
        // Returns a new instance with only the mappings replaced; the input behaviour is left as
        // it was.
        return ImmutableBehaviours.copyOf(behaviour).withMappings(resolved)
    }

    /**
     * Converts a project key to its corresponding project ID.
     * If the given value is not a key but is numeric, returns it unchanged.
     * The 'all' wildcard is returned unchanged.
     */
    String resolveProjectKey(String keyOrId) {
        // Numeric values are taken as IDs without checking that they exist. The wildcard match is
        // case-sensitive, so 'ALL' is treated as a project key.
        if (keyOrId == WILDCARD || keyOrId.isNumber()) {
            return keyOrId
        }

        // The cache is keyed in uppercase, so 'abc' and 'ABC' share one entry.
        String upperKey = keyOrId.toUpperCase()
        String id = projectKeyToId[upperKey]
        if (id == null) {
            // On a cache miss the project is fetched once, using the key as given. A failed fetch
            // only logs, so the second lookup stays null and the exception below is thrown.
            fetchProject(keyOrId)
            id = projectKeyToId[upperKey]
        }
        if (id == null) {
            throw new IllegalArgumentException(
                    "Could not resolve project key '${keyOrId}' to an ID. " +
                    "Ensure this project exists on ${atlassianConfiguration.baseUrl()} and the user '${atlassianConfiguration.user()}' has access to it."
            )
        }
        return id
    }

    /**
     * Converts an issue type name to its corresponding issue type ID.
     * If the given value is not a name but is numeric, returns it unchanged.
     * The 'all' wildcard is returned unchanged.
     *
     * @param resolvedProjectId the project ID, after resolving the given project key
     * @param originalProjectRef the project key as originally specified in the mappings
     */
    List<String> resolveIssueTypeNames(String nameOrId, String resolvedProjectId, String originalProjectRef) {
        if (nameOrId == WILDCARD || nameOrId.isNumber()) {
            return [nameOrId]
        }

        // A wildcard project has no single issue type list, so the name is matched across all
        // issue types instead.
        if (resolvedProjectId == WILDCARD) {
            return resolveWildcardIssueTypeName(nameOrId)
        }

        // A project fetched by key in resolveProjectKey is already cached here. If the fetch
        // fails, getOrDefault yields an empty map, so the error message lists no available types.
        if (!projectIssueTypes.containsKey(resolvedProjectId)) {
            fetchProject(resolvedProjectId)
        }
        Map<String, String> issueTypeMap = projectIssueTypes.getOrDefault(resolvedProjectId, [:])
        // The match is exact and case-sensitive; untranslated names also match because
        // fetchProject stores them as aliases.
        String id = issueTypeMap[nameOrId]
        if (id == null) {
            throw new IllegalArgumentException(
                    "Could not resolve issue type name '${nameOrId}' for project '${originalProjectRef}'. " +
                    "Available issue types: ${issueTypeMap.keySet().sort()}"
            )
        }
        return [id]
    }

    /**
     * Retrieves the issue type ID(s) for the given type name, considering all projects.
     *
     * If multiple issue types are found matching the name, logs a warning.
     *
     * @param name The issue type name
     * @return A list of matching issue type IDs
     */
    private List<String> resolveWildcardIssueTypeName(String name) {
        Map<String, List<String>> allTypes = getAllIssueTypes()

        List<String> ids = allTypes[name]
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException(
                    "Could not resolve issue type name '${name}' across all projects. " +
                    "Available issue types: ${allTypes.keySet().sort()}"
            )
        } else if (ids.size() > 1) {
            // The method warns but still returns every matching ID, so the mapping covers all
            // issue types with that name.
            log.warn("For the all-projects wildcard value, providing issue types by name will find all issue types " +
                    "of that name. Found {} issue types named '{}' (IDs: {}). To specify a particular issue type, " +
                    "specify its numeric ID.", ids.size(), name, ids)
        }

        return ids
    }

    /**
     * Loads and caches the project's details: its key to ID mapping and a map of issue type names to issue type IDs.
     *
     * @param projectKeyOrId the project key or id
     */
    protected void fetchProject(String projectKeyOrId) {
        def baseUrl = atlassianConfiguration.baseUrl()
        log.info("Fetching project '{}' from {}", projectKeyOrId, baseUrl)
        def response = Unirest
                .get("${baseUrl}/rest/api/3/project/${projectKeyOrId}")
                .basicAuth(atlassianConfiguration.user(), atlassianConfiguration.token())
                .queryString('expand', 'issueTypes')
                .asObject(Map)

        // Any status of 300 or above counts as failure. Nothing is cached, so a later lookup
        // fetches again.
        if (response.status >= 300) {
            log.warn("Failed to fetch project '{}' from {}. Status: {}",
                projectKeyOrId, baseUrl, response.status)
            return
        }

        Map project = response.body
        // The null-safe calls leave the ID or key null when the field is missing from the body.
        String projectId = project.id?.toString()
        String projectKey = project.key?.toString()?.toUpperCase()

        // Both caches are filled from the response, so a fetch by numeric ID also records the
        // project's key.
        this.projectKeyToId[projectKey] = projectId

        Map<String, String> issueTypeMap = [:]
        (project.issueTypes ?: []).each { issueType ->
            String issueTypeId = issueType.id?.toString()
            if (issueType.name) {
                issueTypeMap[issueType.name.toString()] = issueTypeId
            }
            // Example: a type with name 'Fehler' and untranslatedName 'Bug' gets both names mapped
            // to the same ID.
            if (issueType.untranslatedName && issueType.untranslatedName != issueType.name) {
                // Add the untranslated name as an alias for the issue type
                issueTypeMap[issueType.untranslatedName.toString()] = issueTypeId
            }
        }
        this.projectIssueTypes[projectId] = issueTypeMap
    }

    /**
     * Gets all issue types and their IDs. Full list is lazy-loaded once and cached.
     *
     * @return Map of issue type name to a list of issue type IDs. The values of the map are lists since issue types can be shared across projects.
     */
    protected Map<String, List<String>> getAllIssueTypes() {
        // Null means the index has not been loaded yet. If the fetch throws, the field stays null
        // and a later call retries.
        if (allIssueTypes == null) {
            allIssueTypes = fetchAllIssueTypes()
        }
        return allIssueTypes
    }

    /**
     * Fetches all issue types and their IDs.
     *
     * @return Map of issue type name to a list of issue type IDs. The values of the map are lists since issue types can be shared across projects.
     */
    protected Map<String, List<String>> fetchAllIssueTypes() {
        def baseUrl = atlassianConfiguration.baseUrl()
        log.info("Fetching all issue types from {}", baseUrl)
        def response = Unirest.get("${baseUrl}/rest/api/3/issuetype")
                .basicAuth(atlassianConfiguration.user(), atlassianConfiguration.token())
                .asObject(List)
        // Unlike fetchProject, a failure here throws, because wildcard name resolution cannot
        // continue without the list.
        if (response.status >= 300) {
            throw new RuntimeException(
                    "Failed to fetch issue types from ${baseUrl}. " +
                    "Status: ${response.status}. Check that your atlassianUser and atlassianToken are correct."
            )
        }
        def issueTypes = response.body
        // Groups types by name and keeps their IDs in list order; two types named 'Task' with IDs
        // 10002 and 10010 become 'Task': [10002, 10010].
        return issueTypes
                .groupBy { it.name }
                .collectEntries { name, types ->
                    [name, types*.id]
                }
    }
}
