/*
 * Holds deployment settings for a build: a source name that falls back to "default" when unset, a
 * collection of metadata files, and a named container of environments. The container is registered
 * as an extension on this object, so a build script can write an environments block and read it
 * back through getEnvironments.
 */
package com.zaldaria.scriptrunner.library.gradle

import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.provider.Property

class DeploymentExtension {

    private static final String ENVIRONMENTS_PROPERTY_NAME = "environments"

    final Property<String> source
    final ConfigurableFileCollection metadataFiles
    private final ExtensionContainer extensionContainer

    DeploymentExtension(Project project) {
        source = project.objects.property(String).convention("default")
        metadataFiles = project.objects.fileCollection()

        // The cast only succeeds when Gradle instantiates this class, because Gradle's decorated
        // instances implement ExtensionAware.
        extensionContainer = (this as ExtensionAware).extensions

        // Each new environment name becomes an EnvironmentSpecification created through the object
        // factory, which injects its ObjectFactory.
        def environmentContainer = project.container(EnvironmentSpecification) { name -> project.objects.newInstance(EnvironmentSpecification, name) }
        extensionContainer.add(ENVIRONMENTS_PROPERTY_NAME, environmentContainer)
    }

    NamedDomainObjectContainer<EnvironmentSpecification> getEnvironments() {
        extensionContainer.getByName(ENVIRONMENTS_PROPERTY_NAME) as NamedDomainObjectContainer<EnvironmentSpecification>
    }
}
