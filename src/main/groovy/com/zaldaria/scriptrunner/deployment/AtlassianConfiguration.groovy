/*
 * Immutable, serializable holder for Atlassian credentials, URLs and project directory.
 */
package com.zaldaria.scriptrunner.deployment

import groovy.transform.EqualsAndHashCode
import groovy.transform.MapConstructor
import groovy.transform.TupleConstructor

// Groovy 3 (Gradle 8) has no records: the same fields and accessors, written out.
@TupleConstructor
@MapConstructor
@EqualsAndHashCode
final class AtlassianConfiguration implements Serializable {
    final String user, token, baseUrl
    final File projectDir
    final String backendHost

    String user() { user }
    String token() { token }
    String baseUrl() { baseUrl }
    File projectDir() { projectDir }
    String backendHost() { backendHost }
}
