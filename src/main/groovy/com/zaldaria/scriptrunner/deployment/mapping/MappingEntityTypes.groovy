/*
 * Holds a fixed table from entity type names to the prefix that alias IDs of that type carry, plus
 * extra user ID formats, and checks an alias against its type's prefix. ALL is built from the
 * prefix table's keys, so a type added to the table joins ALL in the same declaration order. The
 * prefix map and ALL are wrapped read-only.
 */
package com.zaldaria.scriptrunner.deployment.mapping

/**
 * Entity type definitions owned by the mapping domain: prefixes Jira assigns to
 * alias IDs, and the set of types that the system recognises.
 */
class MappingEntityTypes {

    /**
     * Prefix Jira assigns to alias IDs for each entity type.
     */
    static final Map<String, String> ALIAS_PREFIXES = Collections.unmodifiableMap([
            users               : "user-",
            groups              : "group-",
            issues              : "issue-",
            comments            : "comment-",
            fileAttachments     : "fileAttachment-",
            filters             : "filter-",
            issueLinks          : "issueLink-",
            issueLinkTypes      : "issueLinkType-",
            portalPages         : "portalPage-",
            priorities          : "priority-",
            projectCategories   : "projectCategory-",
            components          : "component-",
            projectRoles        : "projectRole-",
            versions            : "version-",
            resolutions         : "resolution-",
            workLogs            : "workLog-",
            customFields        : "customField-",
            customFieldConfigSchemes: "customFieldConfigScheme-",
            customFieldOptions  : "customFieldOption-",
            issueSecurityLevels : "issueSecurityLevel-",
            statuses            : "status-",
            issueTypes          : "issueType-",
            projects            : "project-",
            screens             : "screen-",
            rapidViews          : "rapidView-",
            sprints             : "sprint-",
            workflowRules       : "workflowRule-",
            appCustomFields     : "appCustomField-",
            requestTypes        : "requestType-",
            customerOrganizations: "customerOrganization-"
    ])

    /** All entity type keys referenced in the mapping files. */
    static final Set<String> ALL = Collections.unmodifiableSet(ALIAS_PREFIXES.keySet() as LinkedHashSet<String>)

    /** Other valid ID formats that do not start with a prefix. */
    static final Set<String> USER_PREFIXES = (["email/", "jira.userkey/", "jira.username/"] as Set<String>)

    /**
     * Returns true only when the type is in ALIAS_PREFIXES and the alias begins with its prefix,
     * for example "issueTypes" with "issueType-10001".
     */
    static boolean hasValidAliasPrefix(String typeName, String aliasName) {
        // An unknown type name yields null here, so the method returns false instead of failing.
        def prefix = ALIAS_PREFIXES[typeName]
        // USER_PREFIXES is not consulted, so for "users" an alias such as "email/a" returns false.
        return prefix != null && aliasName.startsWith(prefix)
    }
}
