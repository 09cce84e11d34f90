/*
 * Checks behaviour deployment configs against product-specific rules and fails with one exception
 * that lists every problem found. validateAll gathers error strings for each behaviour from
 * validate. validate checks that the union of all config view types fits the declared product. For
 * JSM it also calls validateJsmMappings to check mapping keys and request types. values renders
 * view types as sorted lists for the messages, and the static methods share no state.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.commons.model.behaviours.Behaviours
import com.zaldaria.sr.cloud.commons.model.behaviours.BehavioursProduct
import com.zaldaria.sr.cloud.commons.model.behaviours.BehavioursViewType
import com.zaldaria.sr.cloud.commons.model.behaviours.BehavioursViewTypeUtil

/**
 * Checks behaviour deployment configs for settings that would never have the intended
 * effect at runtime - view types that don't match the declared {@code product}, a
 * {@code no_request_type} mapping on the customer portal create screen, or a JSM
 * wildcard in the mappings.
 *
 * All issues are collected and reported together.
 */
class BehavioursProductValidator {

    /**
     * Used both as a mapping key and as a request-type entry; validateJsmMappings reports each
     * case separately.
     */
    private static final String WILDCARD = 'all'
    /**
     * Matched as a prefix through startsWith, so any request type that begins with this text
     * counts as the sentinel.
     */
    private static final String JSM_NO_REQUEST_TYPE = 'no_request_type'

    /**
     * A null or empty list returns with no error. Otherwise every behaviour is checked before
     * throwing, so one failure doesn't hide others. Example: two behaviours with 1 and 2 errors
     * give a message saying 3 error(s), followed by three indented lines.
     */
    static void validateAll(List<Behaviours> behaviours) {
        if (!behaviours) {
            return
        }
        def errors = behaviours.collectMany { validate(it) }
        if (errors) {
            throw new IllegalStateException(
                    "Behaviours validation failed with ${errors.size()} error(s):\n" +
                            errors.collect { "  - ${it}" }.join('\n'))
        }
    }

    private static List<String> validate(Behaviours behaviour) {
        def errors = []
        def label = "behaviour '${behaviour.name()}' (${behaviour.uuid()})"
        def product = behaviour.product()
        // View types from all config entries are merged into one set, so the product check judges
        // the behaviour as a whole rather than each config separately.
        Set viewTypes = behaviour.config().collectMany { it.viewTypes() } as Set

        // The set difference in the message shows only the offending view types. Products other
        // than JIRA and JSM get no checks at all.
        if (product == BehavioursProduct.JIRA && !BehavioursViewTypeUtil.isBehaviourJiraViewTypes(viewTypes)) {
            errors << "${label} declares 'product: jira' but uses view types " +
                    "${values(viewTypes - BehavioursViewTypeUtil.BehaviourJiraViewTypes)} " +
                    "that only apply to Jira Service Management. " +
                    "Valid jira view types: ${values(BehavioursViewTypeUtil.BehaviourJiraViewTypes)}. " +
                    "Add 'product: jsm' if this behaviour targets Jira Service Management."
        }

        if (product == BehavioursProduct.JSM) {
            if (!BehavioursViewTypeUtil.isBehaviourJsmViewTypes(viewTypes)) {
                errors << "${label} declares 'product: jsm' but uses view types " +
                        "${values(viewTypes - BehavioursViewTypeUtil.BehaviourJsmViewTypes)} " +
                        "that only apply to Jira. " +
                        "Use ${values(BehavioursViewTypeUtil.BehaviourJsmPortalViewTypes)} " +
                        "for the customer portal create screen."
            }
            // Runs whether or not the view-type check above failed, so both kinds of error can be
            // reported together.
            errors.addAll(validateJsmMappings(behaviour, label, viewTypes))
        }

        return errors
    }

    private static List<String> validateJsmMappings(Behaviours behaviour, String label,
                                                    Set<BehavioursViewType> viewTypes) {
        def errors = []

        // The sentinel check applies only when at least one view type is a portal view type.
        if (viewTypes.any { BehavioursViewTypeUtil.isBehaviourJsmPortalViewType(it) }) {
            // Keeps the desks that have any request type starting with the sentinel; the message
            // lists their keys in sorted order.
            def sentinelDesks = behaviour.mappings()
                    .findAll { serviceDesk, requestTypes ->
                        requestTypes.any { it.startsWith(JSM_NO_REQUEST_TYPE) }
                    }
                    .keySet()
            if (sentinelDesks) {
                errors << "${label} targets the customer portal create screen but maps a " +
                        "'${JSM_NO_REQUEST_TYPE}' request type for service desk(s) ${sentinelDesks.sort()}. " +
                        "That only applies to the agent views - name the request types the behaviour should " +
                        "run on, and move any agent-view configuration into a separate behaviour."
            }
        }

        if (behaviour.mappings().containsKey(WILDCARD)) {
            errors << "${label} declares 'product: jsm' with the '${WILDCARD}' wildcard as a mapping key. " +
                    "Jira Service Management behaviours must map each service desk explicitly, by project key " +
                    "or numeric service desk ID - a wildcard mapping is ignored, so the behaviour would never run."
        }

        // Adds one error for each service desk whose request types contain the wildcard exactly.
        // This is an equality match, not the prefix match used for the sentinel.
        errors.addAll(behaviour.mappings()
                .findAll { serviceDesk, requestTypes -> requestTypes.contains(WILDCARD) }
                .collect { serviceDesk, requestTypes ->
                    "${label} declares 'product: jsm' with the '${WILDCARD}' wildcard as a request type " +
                            "for service desk '${serviceDesk}'. List request types explicitly, by name or numeric ID - " +
                            "a wildcard request type is ignored, so the behaviour would never run."
                })

        return errors
    }

    private static String values(Collection<BehavioursViewType> viewTypes) {
        // Sorting by value keeps messages stable whatever the set's iteration order.
        return viewTypes.collect { it.value }.sort().toString()
    }
}
