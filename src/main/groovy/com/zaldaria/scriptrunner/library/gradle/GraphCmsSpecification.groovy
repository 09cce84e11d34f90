/*
 * Holds GraphCMS connection settings, a base URL and a bearer token, as lazy Gradle properties.
 * They stay unset until a build script assigns them through the setters. Actions registered
 * through tasks are kept for later use.
 */
package com.zaldaria.scriptrunner.library.gradle

import com.zaldaria.scriptrunner.library.gradle.task.UpdateGCMS

import org.gradle.api.Action
import org.gradle.api.DomainObjectCollection
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Specification of a GraphCms environment
 */
class GraphCmsSpecification {

    /** The base URL of the GraphCMS server */
    final Property<String> baseUrlProperty
    /** Bearer token to access the GraphCMS server */
    final Property<String> bearerTokenProperty
    /** Tasks that should be used to update GraphCMS */
    final DomainObjectCollection<Action<? super UpdateGCMS>> taskActions

    /**
     * Gradle injects the ObjectFactory when an environment creates this extension under the name
     * graphCms.
     */
    @javax.inject.Inject
    GraphCmsSpecification(ObjectFactory objectFactory) {
        this.baseUrlProperty = objectFactory.property(String)
        this.bearerTokenProperty = objectFactory.property(String)
        this.taskActions = objectFactory.domainObjectSet(Action)
    }

    void setBaseUrl(String url) {
        baseUrlProperty.set(url)
    }

    void setBearerToken(String bearerToken) {
        bearerTokenProperty.set(bearerToken)
    }

    void tasks(Action<? super UpdateGCMS> taskAction) {
        taskActions << taskAction
    }
}
