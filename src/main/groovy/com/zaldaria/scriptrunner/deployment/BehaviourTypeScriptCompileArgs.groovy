/*
 * Builds the arguments for running the TypeScript compiler on behaviour scripts in one of two
 * ways. writeGeneratedTsConfig fills a bundled tsconfig.json template with paths relative to the
 * config's directory and writes it out, so buildAllTsCommandLineArgs can pass only --project.
 * legacyFileListModeArgs instead lists each non-declaration .ts file by absolute path, and
 * estimatedCommandLineLength sizes such a list.
 */
package com.zaldaria.scriptrunner.deployment

import com.fasterxml.jackson.databind.ObjectMapper

class BehaviourTypeScriptCompileArgs {

    static final int WINDOWS_COMMAND_LINE_LIMIT = 8191
    static final int DEFAULT_RUNNER_OVERHEAD = 500

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()

    static List<String> buildAllTsCommandLineArgs(File tsConfigFile) {
        ['--project', tsConfigFile.absolutePath]
    }

    static void writeGeneratedTsConfig(File tsConfigFile, File srcTypeScriptDir, File mappedTypeScriptDir, File behavioursTypeDefinitionsFile) {
        def templateStream = BehaviourTypeScriptCompileArgs.getResourceAsStream('/tsconfig.json')
        if (templateStream == null) {
            throw new IllegalStateException('Missing bundled tsconfig.json resource')
        }
        def template = templateStream.withCloseable {
            OBJECT_MAPPER.readValue(it, Map)
        }

        def tsConfigDir = tsConfigFile.parentFile
        // The directory must exist before the config is written, and it is the base for every
        // relative path below.
        tsConfigDir.mkdirs()

        // Paths in tsconfig.json are resolved relative to the config file's directory
        template.files = [relativePath(tsConfigDir, behavioursTypeDefinitionsFile)]
        template.include = [ globRelativePath(tsConfigDir, srcTypeScriptDir) ]
        if (mappedTypeScriptDir != null && mappedTypeScriptDir.exists()) {
            // A null or absent mapped directory leaves only the source glob.
            template.include << globRelativePath(tsConfigDir, mappedTypeScriptDir)
        }
        // Declaration files stay out of the globs, but the definitions file still comes in through
        // files.
        template.exclude = ['**/*.d.ts']

        tsConfigFile.text = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(template)
    }

    static String globRelativePath(File baseDir, File targetDir) {
        "${relativePath(baseDir, targetDir)}/**/*.ts"
    }

    // Relative path with forward slashes, regardless of platform
    static String relativePath(File baseDir, File targetFile) {
        // Both paths are made absolute and normalized first, because relativize fails when one
        // path is relative and the other is absolute. A base of /a/b and a target of /a/c/x.ts
        // give ../c/x.ts.
        baseDir.toPath().toAbsolutePath().normalize().relativize(targetFile.toPath().toAbsolutePath().normalize()).toString().replace('\\', '/')
    }

    static int estimatedCommandLineLength(List<String> tscFileArgs, int runnerOverhead = DEFAULT_RUNNER_OVERHEAD) {
        // Arguments are joined by single spaces, so three 10-character arguments give 32, plus
        // 500, which is 532.
        runnerOverhead + tscFileArgs.join(' ').length()
    }

    // Passes every source file explicitly on the command line instead of using a project file
    static List<String> legacyFileListModeArgs(File srcTypeScriptDir, File mappedTypeScriptDir, File behavioursTypeDefinitionsFile) {
        def args = collectTypeScriptFiles(srcTypeScriptDir).collect { it.absolutePath }
        args.addAll(collectTypeScriptFiles(mappedTypeScriptDir).collect { it.absolutePath })
        args + behavioursTypeDefinitionsFile.absolutePath
    }

    private static List<File> collectTypeScriptFiles(File dir) {
        // A null or missing directory gives an empty list instead of failing.
        if (!dir?.exists()) {
            return []
        }

        List<File> files = []
        dir.eachFileRecurse { file ->
            if (file.file && file.name.endsWith('.ts') && !file.name.endsWith('.d.ts')) {
                files << file
            }
        }
        files
    }
}
