/*
 * Collects connection settings for an Elasticsearch target, namely URL, index name and optional
 * credentials, as lazy Gradle properties, plus actions meant for tasks of the
 * AbstractElasticSearchTask family. The plain setters let a build script assign values directly,
 * and each setter forwards its value into the matching property. The actions are only stored here,
 * to be applied to tasks elsewhere.
 */
package com.zaldaria.scriptrunner.library.gradle

import com.zaldaria.scriptrunner.library.gradle.task.AbstractElasticSearchTask

import org.gradle.api.Action
import org.gradle.api.DomainObjectCollection
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Specification of an Elastic Search environment
 */
class ElasticSearchSpecification {

    /** The URL of the Elastic Search server */
    final Property<String> urlProperty
    /** The Elastic Search index name */
    final Property<String> indexNameProperty
    /** Username which may be required to access this Elastic Search server */
    final Property<String> usernameProperty
    /** Password which may be required to access the Elastic Search server */
    final Property<String> passwordProperty
    /** Tasks to create to update the Elastic Search server */
    final DomainObjectCollection<Action<? super AbstractElasticSearchTask>> taskActions

    /**
     * Gradle calls this constructor when it creates the extension, passing the ObjectFactory that
     * builds each property with no value yet.
     */
    @javax.inject.Inject
    ElasticSearchSpecification(ObjectFactory objectFactory) {
        this.urlProperty = objectFactory.property(String)
        this.indexNameProperty = objectFactory.property(String)
        this.usernameProperty = objectFactory.property(String)
        this.passwordProperty = objectFactory.property(String)
        this.taskActions = objectFactory.domainObjectSet(Action)
    }

    void setUrl(String url) {
        urlProperty.set(url)
    }

    void setIndexName(String indexName) {
        indexNameProperty.set(indexName)
    }

    void setUsername(String username) {
        usernameProperty.set(username)
    }

    void setPassword(String password) {
        passwordProperty.set(password)
    }

    void tasks(Action<? super AbstractElasticSearchTask> taskAction) {
        // The collection is a set, so registering the same action instance twice keeps one copy.
        taskActions << taskAction
    }
}
