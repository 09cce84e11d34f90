/*
 * Describes one named deployment environment that carries three nested extensions, graphCms,
 * elasticSearch and ingestion, each created once when the environment is built. The getters look
 * these extensions up by type, so callers get the same instances the build script configured.
 */
package com.zaldaria.scriptrunner.library.gradle

import org.gradle.api.model.ObjectFactory
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer

/**
 * Specification of a target environment for deployment to ElasticSearch and GraphCMS
 * @see DeploymentExtension
 */
class EnvironmentSpecification {

    private final ExtensionContainer extensionContainer

    /**
     * The name of this environment
     */
    final String name

    @javax.inject.Inject
    EnvironmentSpecification(String name, ObjectFactory objectFactory) {
        this.name = name
        // Works only on Gradle-created instances, which are ExtensionAware, so this class depends
        // on being instantiated by the object factory.
        extensionContainer = (this as ExtensionAware).extensions
        extensionContainer.create("graphCms", GraphCmsSpecification, objectFactory)
        extensionContainer.create("elasticSearch", ElasticSearchSpecification, objectFactory)
        extensionContainer.create("ingestion", IngestionSpecification, objectFactory)
    }

    GraphCmsSpecification getGraphCms() {
        extensionContainer.getByType(GraphCmsSpecification)
    }

    IngestionSpecification getIngestion() {
        extensionContainer.getByType(IngestionSpecification)
    }

    ElasticSearchSpecification getElasticSearch() {
        extensionContainer.getByType(ElasticSearchSpecification)
    }
}
