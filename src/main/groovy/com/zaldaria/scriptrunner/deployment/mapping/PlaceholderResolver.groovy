/*
 * Replaces %key% tokens in script and config text with cloud IDs looked up by alias in a
 * SiteMapping, and provides the Gradle-side helpers that decide whether and where that resolution
 * runs. Text flows from resolveAll to resolveLine, which runs PLACEHOLDER over one line and asks
 * resolve for each key; a missing ID aborts with the source and line number. resolveFile wraps
 * this for a file copy and also counts tokens. The static helpers need no mapping: they scan
 * Groovy, JEL and TypeScript trees for tokens and read the target-site and skip flags from project
 * properties.
 */
package com.zaldaria.scriptrunner.deployment.mapping

import com.zaldaria.sr.cloud.commons.scriptmanager.ScriptLanguage

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.gradle.api.Project

/**
 * Resolves %placeholder% tokens in extension source files to their Atlassian Cloud IDs
 * using {@link SiteMapping}.
 */
class PlaceholderResolver {

    /** Matches %key% where key starts with two letters followed by word chars or . / @ : - (e.g. %field.xxx%) */
    static final Pattern PLACEHOLDER = Pattern.compile('%([a-zA-Z]{2}[\\w./@:-]*)%')

    /** Boxed warning for when -PskipMappings is set. */
    static final String SKIP_MAPPINGS_WARN = box([
        'WARNING: -PskipMappings is set',
        'Deploying the EXISTING mapped output WITHOUT re-resolving IDs.',
        "Resolved IDs may be STALE. Run './gradlew pullMappings' to refresh."
    ])

    /**
     * Set once in the constructor; it is the only state the resolving methods read.
     */
    private final SiteMapping siteMapping

    PlaceholderResolver(SiteMapping siteMapping) {
        this.siteMapping = siteMapping
    }

    /**
     * Wraps the given lines in an ASCII border box (72 chars wide).
     */
    static String box(List<String> lines) {
        def width = 72
        def border = '*' * width
        // Each row is "*  " plus the text, padded to 71 chars and closed with '*'. padRight never
        // truncates, so text over 68 chars makes its row wider than the border.
        def body = lines.collect { "*  ${it}".padRight(width - 1) + '*' }
        // The leading empty string puts a blank line before the top border.
        return (['', border] + body + [border]).join('\n')
    }

    /**
     * Resolves every %placeholder% token in {@code text} to a pure cloudId alias value.
     * Any placeholder whose alias has no corresponding entry in the mapping causes a fatal error.
     *
     * @param text              full file content possibly containing %token% placeholders
     * @param sourceDescription used in error messages (usually the filename)
     * @return                  text with all placeholders resolved to cloudIds
     * @throws IllegalStateException if a placeholder cannot be resolved
     */
    String resolveAll(String text, String sourceDescription) {
        // The -1 limit keeps trailing empty strings, so a final newline survives the join. idx + 1
        // gives 1-based line numbers for errors. Because matching is per line, a token cannot span
        // a newline.
        text.split('\n', -1).toList().withIndex().collect { line, idx ->
            resolveLine(line, sourceDescription, idx + 1)
        }.join('\n')
    }

    /**
     * Copies {@code src} to {@code dest}, resolving all %placeholder% tokens in the process.
     * The destination file's parent directory is created if it does not exist.
     *
     * @param src         source file containing %placeholder% tokens
     * @param dest        destination file with placeholders replaced by cloudIds
     * @param description description included in error messages
     * @return            the number of placeholders that were resolved
     * @throws IllegalStateException if any placeholder cannot be resolved
     */
    int resolveFile(File src, File dest, String description) {
        // The parent directory must exist before Files.write runs.
        dest.parentFile.mkdirs()
        def original = new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8)
        // resolveAll runs before the write, so an unresolved token throws and leaves dest
        // unwritten.
        Files.write(dest.toPath(), resolveAll(original, description).getBytes(StandardCharsets.UTF_8))
        // Counts matches in the original text. For example, "%ab% and %cd.x%" returns 2.
        def matcher = PLACEHOLDER.matcher(original)
        def count = 0
        while (matcher.find()) count++
        return count
    }

    /**
     * Returns true if {@code yamlFile}, any Groovy file under {@code groovyRoot}, any JEL
     * file under {@code ../jel/} or any TypeScript file under {@code ../typescript/}
     * (relative to groovyRoot) contains at least one %placeholder% token.
     */
    static boolean hasPlaceholders(File yamlFile, Path groovyRoot) {
        hasPlaceholders([yamlFile], groovyRoot)
    }

    static boolean hasPlaceholders(Collection<File> yamlFiles, Path groovyRoot) {
        // A null collection is treated as empty, and null or nonexistent YAML entries are dropped.
        def filesToCheck = (yamlFiles ?: []).findAll { it?.exists() } +
            collectGroovyFiles(groovyRoot.toFile()) +
            collectJelFiles(groovyRoot.resolve('../jel').normalize().toFile())
        
        def tsRoot = groovyRoot.resolve('../typescript').normalize()
        if (tsRoot.toFile().exists()) {
            filesToCheck += collectFiles(tsRoot.toFile(), '.ts')
        }

        // any stops at the first file that contains a match.
        filesToCheck.any { f ->
            f.exists() &&
            PLACEHOLDER.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).find()
        }
    }

    /**
     * Derives the target Atlassian Cloud subdomain for the current build from the
     * {@code -PtargetAtlassianSite} Gradle property via {@link SiteResolver#extractSubdomain}.
     *
     * @return the site subdomain or {@code null} if the property
     *         is not set or the value cannot be parsed
     */
    static String siteSubdomain(Project project) {
        def rawSite = project.findProperty('targetAtlassianSite')?.toString()?.trim()
        if (!rawSite) return null
        try {
            // Removes a trailing slash and any whitespace after it, so "acme.atlassian.net/" is
            // passed as "acme.atlassian.net".
            return SiteResolver.extractSubdomain(rawSite.replaceAll('/\\s*$', ''))
        } catch (Exception ignore) {
            return null
        }
    }

    /**
     * Returns the per-site mapped {@code extensions.yaml} file path, or {@code null} if the
     * target site cannot be determined.
     *
     * Each site gets its own directory at {@code build/mapped/<subdomain>/}.
     */
    static File mappedExtensionsYaml(Project project) {
        def subdomain = siteSubdomain(project)
        if (!subdomain) return null
        // Uses the root project's build directory, so every subproject resolves to the same
        // per-site path.
        def mappedDir = project.rootProject.layout.buildDirectory.dir("mapped/${subdomain}").get().asFile
        new File(mappedDir, 'extensions.yaml')
    }

    /**
     * Returns {@code true} when the {@code -PskipMappings} Gradle property is set as a bare flag
     * (empty value) or to a value that parses as true.
     * Explicit {@code -PskipMappings=false} returns {@code false}.
     */
    static boolean isSkipMappings(Project project) {
        def skipMappings = project.rootProject.findProperty('skipMappings')
        if (skipMappings == null) return false
        def value = skipMappings.toString().trim()
        if (value.equalsIgnoreCase('false')) return false
        // Accept bare flag (empty string) as true, or a value that parses as true
        return value.isEmpty() || value.toBoolean()
    }

    // ── Private helpers ───────────────────────────────────────────────────────────────────────

    private String resolveLine(String line, String sourceDescription, int lineNum) {
        // appendReplacement and appendTail take a StringBuffer in this Matcher API.
        def sb = new StringBuffer()
        def matcher = PLACEHOLDER.matcher(line)
        while (matcher.find()) {
            def key = matcher.group(1)
            def cloudId = resolve(key)
            // null covers both an alias with no entry and an entry without a cloudId.
            if (cloudId == null) {
                throw new IllegalStateException(
                    "Unresolved placeholder '%${key}%' in ${sourceDescription}:${lineNum}"
                )
            }
            // quoteReplacement stops '$' or '\' in an ID from being read as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(cloudId))
        }
        // Copies the text after the last match, so a line without tokens comes back unchanged.
        matcher.appendTail(sb)
        sb.toString()
    }

    private String resolve(String key) {
        // Returns the first-level cloudId of the alias entry, or null when findByAlias returns
        // null.
        siteMapping.findByAlias(key)?.cloudId
    }

    // ── Static helpers ────────────────────────────────────────────────────────────────────────
    static List<File> collectGroovyFiles(File dir) {
        // Takes the extension from ScriptLanguage rather than a literal.
        collectFiles(dir, ScriptLanguage.GROOVY.extension)
    }

    static List<File> collectJelFiles(File dir) {
        collectFiles(dir, ScriptLanguage.JEL.extension)
    }

    private static List<File> collectFiles(File dir, String ext) {
        List result = []
        if (dir?.exists()) {
            // Visits files at every depth below dir and keeps those whose name ends with ext. A
            // missing or null dir yields an empty list.
            dir.eachFileRecurse { f -> if (f.name.endsWith(ext)) result << f }
        }
        result
    }
}
