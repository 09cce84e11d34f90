/*
 * Holds settings for an ingestion server, its base URL and bearer token, as lazy Gradle properties
 * filled through plain setters. It also gathers actions that configure tasks of the
 * AbstractIngestionTask family.
 */
package com.zaldaria.scriptrunner.library.gradle

import com.zaldaria.scriptrunner.library.gradle.task.AbstractIngestionTask

import org.gradle.api.Action
import org.gradle.api.DomainObjectCollection
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Specification of an ingestion server
 */
class IngestionSpecification {

    /** The base URL of the deployed ingestion server */
    final Property<String> baseUrlProperty
    /** Bearer token to access ingestion server */
    final Property<String> bearerTokenProperty
    /** Tasks to create to run an ingestion process on an ingestion server */
    final DomainObjectCollection<Action<? super AbstractIngestionTask>> taskActions

    @javax.inject.Inject
    IngestionSpecification(ObjectFactory objectFactory) {
        this.baseUrlProperty = objectFactory.property(String)
        this.bearerTokenProperty = objectFactory.property(String)
        // This is a domain object set, so adding the same action instance twice stores it once.
        this.taskActions = objectFactory.domainObjectSet(Action)
    }

    void setBaseUrl(String url) {
        // Passing null clears the property, so it has no value again.
        baseUrlProperty.set(url)
    }

    void setBearerToken(String bearerToken) {
        bearerTokenProperty.set(bearerToken)
    }

    void tasks(Action<? super AbstractIngestionTask> taskAction) {
        taskActions << taskAction
    }
}
