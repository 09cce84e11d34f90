/*
 * The screens a behaviour can run on; Jackson writes each as its hyphenated value, such as
 * issue-view for ISSUE_VIEW.
 */
package com.zaldaria.sr.cloud.commons.model.behaviours

import com.fasterxml.jackson.annotation.JsonValue

enum BehavioursViewType {
    ISSUE_CREATE('issue-create'), ISSUE_VIEW('issue-view'), ISSUE_TRANSITION('issue-transition'),
    PORTAL_CREATE('portal-create')

    @JsonValue
    final String value

    BehavioursViewType(String value) {
        this.value = value
    }
}
