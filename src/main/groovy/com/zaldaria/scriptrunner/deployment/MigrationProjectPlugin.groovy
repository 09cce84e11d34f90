/*
 * Configures the root project's "cloud" and "onprem" subprojects, which it looks up by name, so
 * both must already be included or find yields null. Cloud gets deployment, Groovy and repository
 * plugins, a Java 17 toolchain, and a Node.js setup whose project directory is seeded under the
 * build directory with bundled config files. Onprem gets Groovy and repository plugins plus one
 * extra Maven repository.
 */
package com.zaldaria.scriptrunner.deployment

import com.github.gradle.node.NodeExtension
import com.github.gradle.node.NodePlugin
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.GroovyPlugin
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.jvm.toolchain.JavaLanguageVersion

class MigrationProjectPlugin implements Plugin<Project> {

    @Override
    void apply(Project rootProject) {

        def cloud = rootProject.subprojects.find { it.name == "cloud" }
        cloud.pluginManager.apply(DeploymentPlugin)
        cloud.pluginManager.apply(GroovyPlugin)
        cloud.pluginManager.apply(RepositoryPlugin)
        // JavaPluginExtension only exists once GroovyPlugin has applied the Java plugin, so this
        // must follow those apply calls.
        cloud.extensions.getByType(JavaPluginExtension).toolchain {
            it.languageVersion.set(JavaLanguageVersion.of(17))
        }
        configureNodeJs(cloud)

        def onprem = rootProject.subprojects.find { it.name == "onprem" }
        onprem.pluginManager.apply(GroovyPlugin)
        onprem.pluginManager.apply(RepositoryPlugin)
        onprem.repositories.with {
            add(maven {
                url = 'https://packages.atlassian.com/maven-public/'
            })
        }
    }

    private void configureNodeJs(Project cloud) {
        cloud.pluginManager.apply(NodePlugin)

        // Configure a local node pseudo-project under the build directory
        def nodeExtension = cloud.extensions.getByType(NodeExtension)
        nodeExtension.version.set("20.17.0")
        def localNodeProject = cloud.layout.buildDirectory.dir("localNodePseudoProject")
        // Created eagerly at configuration time so the config files can be written into it
        // straight away.
        localNodeProject.get().asFile.mkdirs()
        nodeExtension.nodeProjectDir.set(localNodeProject)

        // Copy over config to the node pseudo-project
        ["package.json", "tsconfig.json"].each {
            // The leading slash resolves from the plugin's classpath root.
            def fileContent = getClass().getResourceAsStream("/${it}").text
            new File(localNodeProject.get().asFile, it).text = fileContent
        }
    }
}
