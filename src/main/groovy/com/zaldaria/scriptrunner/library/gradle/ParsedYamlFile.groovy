/*
 * Pairs a source file with the map parsed from its YAML content.
 */
package com.zaldaria.scriptrunner.library.gradle

class ParsedYamlFile {

    final File file
    final Map<String, ?> yaml

    ParsedYamlFile(File file, Map<String, ?> yaml) {
        this.file = file
        this.yaml = yaml
    }
}
