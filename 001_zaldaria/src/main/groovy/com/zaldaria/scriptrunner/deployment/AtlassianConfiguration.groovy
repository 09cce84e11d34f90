/*
 * Immutable, serializable holder for Atlassian credentials, URLs and project directory.
 */
package com.zaldaria.scriptrunner.deployment

record AtlassianConfiguration(String user, String token, String baseUrl, File projectDir, String backendHost) implements Serializable {
}
