/*
 * Resolves `%placeholder%` markers for one Atlassian site: `run` checks the site subdomain, finds
 * that site's mapping file under the root project directory, loads and validates it, and builds a
 * `PlaceholderResolver` from it. It then clears the output directory and walks the resources YAML
 * tree, the Groovy tree and, if present, the JEL and TypeScript trees. Each file is resolved into
 * a copy at the same relative path under `outputRoot`, and the substitution counts are summed into
 * one total. A total of zero gives a warning, not a failure.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.mapping.MappingLoader
import com.zaldaria.scriptrunner.deployment.mapping.MappingValidator
import com.zaldaria.scriptrunner.deployment.mapping.PlaceholderResolver
import com.zaldaria.scriptrunner.deployment.mapping.SiteResolver

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Loads the mapping file for the configured site from the root project directory
 * and substitutes every `%placeholder%` identifier in the configured source trees,
 * writing the resolved copies to `outputRoot`.
 */
abstract class PullMappingsTask extends DefaultTask {

    /**
     * Built once when the class loads and logged at the start of every run.
     */
    static final String RUNNING_MAPPINGS_BANNER = PlaceholderResolver.box([
        'RUNNING pullMappings: resolving %placeholder% IDs for this site.',
        'Regenerating build/mapped; deploy will use freshly resolved IDs.',
        'Retry with -PskipMappings to reuse existing mapped output.'
    ])

    @Input
    abstract Property<String> getSiteSubdomain()

    @InputDirectory
    abstract DirectoryProperty getResourcesSources()

    @InputDirectory
    abstract DirectoryProperty getGroovySources()

    /**
     * Optional, so the build may leave it unset; `run` then skips this tree.
     */
    @Optional @InputDirectory
    abstract DirectoryProperty getJelSources()

    @Optional @InputDirectory
    abstract DirectoryProperty getTypescriptSources()

    /** Destination root for resolved output files (resources, groovy, jel, typescript). */
    @OutputDirectory
    abstract DirectoryProperty getOutputRoot()

    PullMappingsTask() {
        group = 'deployment'
        description = 'Resolve %placeholder% markers and write resolved output to the build directory'
    }

    @TaskAction
    void run() {
        // `orNull` gives null when the property is unset, and Groovy truth also rejects an empty
        // string, so both cases throw here.
        def subdomain = siteSubdomain.orNull
        if (!subdomain) {
            throw new IllegalStateException(
                "'targetAtlassianSite' is not set in gradle.properties. Cannot determine site subdomain.")
        }

        logger.lifecycle(RUNNING_MAPPINGS_BANNER)
        logger.lifecycle("Running pullMappings for site: {}", subdomain)

        def rootDir = project.rootProject.projectDir
        def mappingFile = SiteResolver.findMappingFile(rootDir, subdomain)
        if (!mappingFile) {
            throw new IllegalStateException(
                "No mapping file found for site '${subdomain}'. " +
                "Expected 'mappings-${subdomain}.json' or 'mappings.json' in ${rootDir.absolutePath}")
        }

        logger.lifecycle("Loading mapping file: {}", mappingFile.name)
        def siteMapping = MappingLoader.load(mappingFile, subdomain)
        // Loading and validation happen before the output directory is deleted, so an exception
        // from either leaves earlier output untouched.
        MappingValidator.validate(siteMapping, logger)
        def resolver = new PlaceholderResolver(siteMapping)

        def resourcesDir  = resourcesSources.get().asFile
        def groovyDir     = groovySources.get().asFile
        def jelDir        = jelSources.getOrNull()?.asFile
        def typescriptDir = typescriptSources.getOrNull()?.asFile
        def outputDir     = outputRoot.get().asFile

        // Remove any previous build output so every run starts from a clean baseline.
        // Without this, files from earlier runs would persist if source files were deleted.
        outputDir.deleteDir()

        int substitutions = 0

        // The relative path comes from URI relativization: a source root of `/p/res` and a file
        // `/p/res/a/b.yaml` give `a/b.yaml`. Resource files go directly under `outputRoot`, while
        // the other trees get a named subfolder.
        ExtensionsYamlFiles.collect(resourcesDir).each { File src ->
            def rel = resourcesDir.toURI().relativize(src.toURI()).path
            // `resolveFile` returns a count that is added to the running total; the third argument
            // is the output-relative label.
            substitutions += resolver.resolveFile(src, new File(outputDir, rel), rel)
        }

        // Groovy output goes under `groovy/`, and its labels carry the same prefix so they match
        // the real output path.
        def groovyOut = new File(outputDir, 'groovy')
        PlaceholderResolver.collectGroovyFiles(groovyDir).each { File src ->
            def rel = groovyDir.toURI().relativize(src.toURI()).path
            substitutions += resolver.resolveFile(src, new File(groovyOut, rel), "groovy/${rel}")
        }

        // The existence check matters because an optional property can still point to a directory
        // that is not there.
        if (jelDir != null && jelDir.exists()) {
            def jelOut = new File(outputDir, 'jel')
            PlaceholderResolver.collectJelFiles(jelDir).each { File src ->
                def rel = jelDir.toURI().relativize(src.toURI()).path
                substitutions += resolver.resolveFile(src, new File(jelOut, rel), "jel/${rel}")
            }
        }

        if (typescriptDir != null && typescriptDir.exists()) {
            def tsOut = new File(outputDir, 'typescript')
            // Uses this class's own helper, which leaves out declaration files.
            collectTypeScriptFiles(typescriptDir).each { File src ->
                def rel = typescriptDir.toURI().relativize(src.toURI()).path
                substitutions += resolver.resolveFile(src, new File(tsOut, rel), "typescript/${rel}")
            }
        }

        // A run with no substitutions still succeeds and keeps its output.
        if (substitutions == 0) {
            logger.warn("No %placeholder% markers were substituted for site: {}.", subdomain)
        } else {
            logger.lifecycle(
                "pullMappings complete. {} placeholder(s) substituted. Output written to: {}",
                substitutions, outputDir.absolutePath)
        }
    }

    // -------------------------------------------------------------------------
    // File collection helpers
    // -------------------------------------------------------------------------

    private static List<File> collectFiles(File dir, String ext) {
        List<File> result = []
        if (dir != null && dir.exists()) {
            // `eachFileRecurse` visits files and directories alike, and only the name suffix
            // filters them; a null or missing directory gives an empty list.
            dir.eachFileRecurse { f -> if (f.name.endsWith(ext)) result << f }
        }
        return result
    }

    /**
     * Collects TypeScript files for resolution, excluding `.d.ts` declarations.
     */
    private static List<File> collectTypeScriptFiles(File dir) {
        // `index.ts` is kept, while `types.d.ts` also ends in `.ts` and is dropped by this second
        // filter.
        collectFiles(dir, '.ts').findAll { !it.name.endsWith('.d.ts') }
    }
}
