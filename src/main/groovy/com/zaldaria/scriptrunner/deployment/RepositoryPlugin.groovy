/*
 * Gives a project the repositories that its scripts' dependencies come from.
 */
package com.zaldaria.scriptrunner.deployment

import org.gradle.api.Plugin
import org.gradle.api.Project

class RepositoryPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.repositories.mavenCentral()
    }
}
