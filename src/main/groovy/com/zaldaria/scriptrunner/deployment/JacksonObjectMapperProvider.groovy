/*
 * Builds a new ObjectMapper on every call with Jdk8Module, for Optional and related types, and the
 * workflow schema module registered.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.schema.workflow.WorkflowJacksonModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module

class JacksonObjectMapperProvider {

    static get() {
        return new ObjectMapper()
                .registerModule(new Jdk8Module())
                .registerModule(new WorkflowJacksonModule())
    }
}
