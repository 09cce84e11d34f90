/*
 * Uploads local script files to ScriptRunner Script Manager and returns a map from each requested
 * path to its remote UUID. The remote tree is fetched once and flattened to file nodes, and each
 * requested path is matched against them. The file's local content is then sent with PUT if a
 * match exists, or with POST if not. Any non-expected HTTP status, missing UUID or missing local
 * file stops the whole sync with an exception.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.commons.scriptmanager.NodeType
import com.zaldaria.sr.cloud.commons.scriptmanager.ScriptStorageNode
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kong.unirest.Unirest

/**
 * Creates/updates files in the ScriptRunner Script Manager (file management UI).
 *
 * Files are listed via
 *   GET /sr-dispatcher/jira/admin/token/script-manager
 * matched by path, then created (POST) or updated (PUT).
 * Returned UUIDs are returned as a Map<filePath, uuid>.
 */
class ScriptManagerDeploy extends AbstractExtensionDeploy {

    /**
     * Base directory that relative paths in uploadFiles are resolved against when reading content.
     */
    private final Path groovyScriptsRoot

    ScriptManagerDeploy(AtlassianConfiguration atlassianConfiguration, Path groovyScriptsRoot) {
        super(atlassianConfiguration)
        this.groovyScriptsRoot = groovyScriptsRoot
    }

    /**
     * For each path in filePaths, ensure a corresponding file exists in Script Manager.
     * @return Map of filePath -> UUID for all synced files
     */
    Map<String, String> uploadFiles(SecurityConfig config, List<String> filePaths) {
        // A null or empty list returns an empty map without making any HTTP call.
        if (!filePaths) return [:]

        // The remote listing is taken once, before the loop, so files created later in this call
        // are not in allFiles.
        def existingNodes = fetchScriptStorageNodes(config)
        def allFiles = flattenNodes(existingNodes)

        return filePaths.collectEntries { filePath ->
            def existing = allFiles.find { it.path() == filePath }
            // The local file is read before any write, so a missing file throws before that path
            // is touched remotely.
            def content = readFileContent(filePath)
            if (existing) {
                def id = existing.id()
                // Groovy asserts always run, so a matched node without an id aborts the sync with
                // an AssertionError.
                assert id, "Script Manager file exists but has no UUID: ${filePath}"
                updateFile(config, id, filePath, content)
                return [(filePath): id]
            }
            def newId = createFile(config, filePath, content)
            return [(filePath): newId]
        }
    }

    /**
     * GET list of all files/folders from Script Manager.
     */
    List<ScriptStorageNode> fetchScriptStorageNodes(SecurityConfig config) {
        def nodes = Unirest.get(
                "${config.baseUrl}/sr-dispatcher/jira/admin/token/script-manager")
                .header('Authorization', 'JWT ' + config.jwt)
                .header(DEPLOYMENT_TOOL_HEADER, getPluginVersion())
                .asObject(ScriptStorageNode[].class)
        assert nodes.status == 200, "Failed to list Script Manager files (HTTP ${nodes.status}): ${nodes.body}"
        // A null body becomes an empty list, so flattenNodes always receives a list.
        return (nodes.body as List) ?: []
    }

    /** POST a new file and return its assigned UUID. */
    String createFile(SecurityConfig config, String filePath, String fileContent) {
        def payload = [
                name   : fileName(filePath),
                type   : 'file',
                content: fileContent,
                path   : filePath,
        ]
        def response = Unirest.post(
                "${config.baseUrl}/sr-dispatcher/jira/admin/token/script-manager")
                .header('Authorization', 'JWT ' + config.jwt)
                .header('Content-Type', 'application/json')
                .header(DEPLOYMENT_TOOL_HEADER, getPluginVersion())
                .body(payload)
                .asObject(Map)
        // Only 201 Created counts as success; a 200 response would still fail here.
        assert response.status == 201, "Failed to create Script Manager file ${filePath} (HTTP ${response.status}): ${response.body}"
        def created = response.body
        def fileUuid = created?.id
        assert fileUuid, "Script Manager did not return a UUID for ${filePath}"
        // The id is converted with toString so the method always returns a String, whatever JSON
        // type was sent.
        return fileUuid.toString()
    }

    /** PUT updated content for an existing file. */
    void updateFile(SecurityConfig config, String fileId, String filePath, String fileContent) {
        // Sends the full node shape with an empty children list.
        def payload = [
                id      : fileId,
                name    : fileName(filePath),
                type    : 'file',
                content : fileContent,
                path    : filePath,
                children: [],
        ]
        def response = Unirest.put(
                "${config.baseUrl}/sr-dispatcher/jira/admin/token/script-manager")
                .header('Authorization', 'JWT ' + config.jwt)
                .header('Content-Type', 'application/json')
                .header(DEPLOYMENT_TOOL_HEADER, getPluginVersion())
                .body(payload)
                .asString()
        // The body is read as a string only so it can appear in the failure message.
        assert response.status == 200, "Failed to update Script Manager file ${filePath} (HTTP ${response.status}): ${response.body}"
    }

    /** Read file content from disk, relative to groovyScriptsRoot. */
    String readFileContent(String filePath) {
        // Normalising collapses ".." segments, so with root /repo/groovy the path "../x.groovy"
        // reads /repo/x.groovy.
        def path = groovyScriptsRoot.resolve(filePath).normalize()
        if (!Files.exists(path)) {
            throw new IllegalStateException("Script file not found: ${path}")
        }
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8)
    }

    /** Flattens the tree returned by the API into a list of all file nodes. */
    private List<ScriptStorageNode> flattenNodes(List<ScriptStorageNode> nodes) {
        // Depth-first, with each file placed before its descendants; folders are left out and
        // contribute only their children.
        return nodes.collectMany { ScriptStorageNode node ->
            def current = node.type() == NodeType.FILE ? [node] : []
            def children = node.children().isPresent() ? flattenNodes(node.children().get()) : []
            return current + children
        }
    }

    private static String fileName(String filePath) {
        // Keeps the last path segment, so "scripts/util/Foo.groovy" gives the name "Foo.groovy".
        return new File(filePath).name
    }
}
