/*
 * Settings plugin that includes the "cloud" and "onprem" subprojects that MigrationProjectPlugin
 * expects to find.
 */
package com.zaldaria.scriptrunner.deployment

import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings

class MigrationSettingsPlugin implements Plugin<Settings>{

    @Override
    void apply(Settings settings) {
        settings.include("cloud")
        settings.include("onprem")
    }
}
