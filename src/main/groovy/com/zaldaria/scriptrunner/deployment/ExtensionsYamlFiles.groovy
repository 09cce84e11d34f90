/*
 * Finds the YAML files a Gradle build should work on. collect walks a directory tree and returns
 * its .yaml files ordered by path. resolveScopeFiles uses collect for the whole base directory,
 * for a subdirectory, or returns a single file, depending on the source value that sourceProperty
 * reads from the project. That value must be relative and must stay inside the base directory
 * after canonicalisation, or an IllegalArgumentException is thrown.
 */
package com.zaldaria.scriptrunner.deployment

import org.gradle.api.Project

/**
 * Collects and filters extensions YAML files under the resources directory.
 *
 * <p>{@link #resolveScopeFiles(File, String)} throws plain {@link IllegalArgumentException}
 * for guardrail violations.
 */
class ExtensionsYamlFiles {

    /** Collects all {@code *.yaml} files under the given directory, sorted by path. Returns [] if the dir doesn't exist. */
    static List<File> collect(File dir) {
        def result = []
        // A null or missing directory gives an empty list and is never walked.
        if (dir?.exists()) {
            dir.eachFileRecurse { f ->
                if (f.isFile() && f.name.endsWith('.yaml')) result << f
            }
        }
        // Sorting by the path string keeps the order the same whatever order the filesystem lists
        // files in, e.g. "a/x.yaml" comes before "b.yaml"; the sorted list is the return value.
        result.sort { it.path }
    }

    /** Reads the {@code source} project property, trimming whitespace. Returns null when absent or blank. */
    static String sourceProperty(Project project) {
        // Elvis turns the empty string left by trimming a blank value into null, so "  " becomes
        // null while " a.yaml " becomes "a.yaml".
        project.findProperty('source')?.toString()?.trim() ?: null
    }

    /**
     * Narrows a resources-relative {@code source} value to a concrete file set.
     *
     * @param baseDir the resources base directory (used as the security boundary)
     * @param source  the {@code source} property value, or null/blank for "no narrowing"
     * @return all {@code *.yaml} files under baseDir when source is null/blank;
     *         all {@code *.yaml} files under the single directory when source is a directory;
     *         or a singleton list with the single file otherwise
     * @throws IllegalArgumentException when source is absolute or escapes baseDir
     */
    static List<File> resolveScopeFiles(File baseDir, String source) {
        if (!source) return collect(baseDir)

        if (new File(source).absolute) {
            throw new IllegalArgumentException(
                "source must be relative to the resources base directory, got absolute path '${source}'"
            )
        }

        // Canonical forms resolve "." and ".." and symlinks, so "../other.yaml" lands outside the
        // base and fails the check below.
        def canonicalBaseDir = baseDir.canonicalFile
        def target = new File(canonicalBaseDir, source).canonicalFile
        // Path.startsWith compares whole name elements, so a base of /res does not match
        // /res2/x.yaml.
        if (!target.toPath().startsWith(canonicalBaseDir.toPath())) {
            throw new IllegalArgumentException("source must resolve under ${canonicalBaseDir.absolutePath}")
        }

        if (target.isDirectory()) {
            return collect(target)
        }
        // Anything that is not a directory is returned as is, without checking that it exists or
        // ends in .yaml.
        [target]
    }
}
