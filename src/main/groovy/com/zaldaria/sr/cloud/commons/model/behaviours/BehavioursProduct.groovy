/*
 * The products a behaviour targets; Jackson writes each as its lower-case value, such as jsm.
 */
package com.zaldaria.sr.cloud.commons.model.behaviours

import com.fasterxml.jackson.annotation.JsonValue

enum BehavioursProduct {
    JIRA('jira'), JSM('jsm')

    @JsonValue
    final String value

    BehavioursProduct(String value) {
        this.value = value
    }
}
