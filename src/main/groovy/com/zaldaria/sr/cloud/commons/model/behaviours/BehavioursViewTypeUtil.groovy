package com.zaldaria.sr.cloud.commons.model.behaviours

import static com.zaldaria.sr.cloud.commons.model.behaviours.BehavioursViewType.*

/**
 * Which views each product has: Jira has its create, view and transition screens; Jira Service
 * Management has the agent's issue view and transition and the customer portal create screen.
 */
class BehavioursViewTypeUtil {
    static final Set<BehavioursViewType> BehaviourJiraViewTypes = EnumSet.of(ISSUE_CREATE, ISSUE_VIEW, ISSUE_TRANSITION)
    static final Set<BehavioursViewType> BehaviourJsmPortalViewTypes = EnumSet.of(PORTAL_CREATE)
    static final Set<BehavioursViewType> BehaviourJsmViewTypes = EnumSet.of(ISSUE_VIEW, ISSUE_TRANSITION, PORTAL_CREATE)

    static boolean isBehaviourJiraViewTypes(Set<BehavioursViewType> viewTypes) {
        BehaviourJiraViewTypes.containsAll(viewTypes)
    }

    static boolean isBehaviourJsmViewTypes(Set<BehavioursViewType> viewTypes) {
        BehaviourJsmViewTypes.containsAll(viewTypes)
    }

    static boolean isBehaviourJsmPortalViewType(BehavioursViewType viewType) {
        viewType in BehaviourJsmPortalViewTypes
    }
}
