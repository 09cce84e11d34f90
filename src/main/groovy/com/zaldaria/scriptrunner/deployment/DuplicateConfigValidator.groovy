/*
 * Checks a set of parsed YAML extension files for duplicate configuration and fails with one
 * report listing every clash. Entries of each kind are first gathered per file into two lists:
 * UUID entries for script fields, listeners, jobs, behaviours and workflow functions, and identity
 * entries (name, description or file) for the kinds the task type selects. Each list is then
 * grouped, and every group with more than one member becomes an error line. The error lines are
 * joined into one IllegalStateException, with file paths shown relative to projectDir when it is
 * given.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.scriptrunner.deployment.schema.Extensions

class DuplicateConfigValidator {

    /**
     * UUID entries are collected for every kind whatever taskType is, so UUID clashes are reported
     * even for kinds outside the task's scope; identity entries are collected only for kinds the
     * task type selects.
     */
    static void validate(Map<File, Extensions> byFile, String taskType, File projectDir = null) {
        def uuidEntries = []
        def identityEntries = []

        byFile.each { File file, Extensions ext ->
            ext.scriptFields?.each {
                uuidEntries << entry('scriptField', it.uuid()?.toString(), file, "script field '${it.name()}'")
            }
            ext.listeners?.each {
                uuidEntries << entry('listener', it.uuid()?.toString(), file, "listener '${it.description()}'")
            }
            ext.jobs?.each {
                uuidEntries << entry('job', it.uuid()?.toString(), file, "job '${it.name()}'")
            }
            ext.behaviours?.each {
                uuidEntries << entry('behaviour', it.uuid()?.toString(), file, "behaviour '${it.name()}'")
            }
            ext.workflows?.each { wf ->
                wf.transitions?.each { tr ->
                    def location = "'${wf.name}' / '${tr.name ?: 'unknown transition'}'"
                    // Post-functions, validators and conditions of each transition all go into the
                    // shared UUID list, so a workflow function can clash with any other
                    // UUID-bearing item, not just other functions.
                    collectWorkflowRulesUuidEntries(tr.postFunctions, WorkflowFunctionType.ACTION, location, file, uuidEntries)
                    collectWorkflowRulesUuidEntries(tr.validators, WorkflowFunctionType.VALIDATOR, location, file, uuidEntries)
                    // Conditions may be nested, so they are flattened into one rule list before
                    // their ids are read.
                    def allConditions = WorkflowDeploy.collectAllConditionRules(tr.conditions)
                    collectWorkflowRulesUuidEntries(allConditions, WorkflowFunctionType.CONDITION, location, file, uuidEntries)
                }
            }

            if (includesType(taskType, 'scriptField')) {
                ext.scriptFields?.each {
                    identityEntries << identityEntry('scriptField', it.name(), file, "script field '${it.name()}'")
                }
            }
            if (includesType(taskType, 'listener')) {
                ext.listeners?.each {
                    identityEntries << identityEntry('listener', it.description(), file, "listener '${it.description()}'")
                }
            }
            if (includesType(taskType, 'job')) {
                ext.jobs?.each {
                    identityEntries << identityEntry('job', it.name(), file, "job '${it.name()}'")
                }
            }
            if (includesType(taskType, 'behaviour')) {
                ext.behaviours?.each {
                    identityEntries << identityEntry('behaviour', it.name(), file, "behaviour '${it.name()}'")
                }
            }
            if (includesType(taskType, 'workflow')) {
                ext.workflows?.each {
                    identityEntries << identityEntry('workflow', it.name, file, "workflow '${it.name}'")
                }
            }
            if (includesType(taskType, 'script-manager')) {
                ext.additionalScripts?.each {
                    // Additional scripts are identified by their file value rather than a name.
                    identityEntries << identityEntry('script-manager', it.file, file, "additional script '${it.file}'")
                }
            }
            if (includesType(taskType, 'scriptVariable')) {
                ext.scriptVariables?.each {
                    identityEntries << identityEntry('scriptVariable', it.name, file, "script variable '${it.name}'")
                }
            }
        }

        def errors = []

        // uuids are compared trimmed and case-insensitively
        uuidEntries.findAll { it.uuid?.trim() }
                .groupBy { it.uuid.trim().toLowerCase(Locale.ROOT) }
                .each { uuid, group ->
                    if (group.size() > 1) {
                        // Example: UUIDs " AB12 " and "ab12" both trim and lower-case to "ab12",
                        // so they form one group of two and one error that lists both labels.
                        errors << "uuid '${uuid}' is used by:\n${formatEntries(group, projectDir)}"
                    }
                }

        // the same identity is only a duplicate when it comes from more than one file
        identityEntries.groupBy { "${it.type}:${it.identity}" }.each { key, group ->
            def uniqueFiles = group*.file.unique()
            // A name repeated inside a single file forms a group with one distinct File and is not
            // reported here; only files that differ as File objects count.
            if (uniqueFiles.size() > 1) {
                errors << "${group[0].label} appears in: ${formatFiles(group*.file, projectDir)}"
            }
        }

        // Errors are gathered first, so one exception reports every duplicate at once rather than
        // stopping at the first.
        if (errors) {
            throw new IllegalStateException(
                    'Duplicate configuration found in YAML files in scope:\n' +
                            errors.collect { "  - ${it}" }.join('\n'))
        }
    }

    /**
     * A rule whose parameters lack an id adds nothing. The position shown is 1-based, and count is
     * the size of the whole list, skipped rules included. For example, a rule at index 1 of three
     * is labelled as position 2 of 3.
     */
    private static void collectWorkflowRulesUuidEntries(List rules, WorkflowFunctionType type, String location,
                                                       File file, List uuidEntries) {
        def count = rules?.size() ?: 0
        rules?.eachWithIndex { rule, idx ->
            def id = rule?.parameters?.id?.toString()
            if (!id) {
                return
            }
            def config = WorkflowDeploy.parseYamlRuleConfig(rule)
            def label = WorkflowDeploy.functionLabel(
                    type: type,
                    yamlIndex: idx + 1,
                    yamlCount: count,
                    className: config?.className,
                    identityHint: WorkflowDeploy.configIdentityHint(config)
            )
            uuidEntries << entry('workflow-function', id, file, "${label} in ${location}")
        }
    }

    private static Map entry(String type, String uuid, File file, String label) {
        [type: type, uuid: uuid, file: file, label: label]
    }

    private static Map identityEntry(String type, String identity, File file, String label) {
        [type: type, identity: identity, file: file, label: label]
    }

    private static boolean includesType(String taskType, String configType) {
        // "all" selects every kind; any other value selects only the kind spelled exactly the
        // same.
        taskType == 'all' || taskType == configType
    }

    private static String formatFiles(List<File> files, File projectDir) {
        // Files are deduplicated by canonical path, so two File objects that point to one file are
        // listed once.
        files.unique { it.canonicalPath }
                .collect { formatPath(it, projectDir) }
                .join(', ')
    }

    private static String formatEntries(List group, File projectDir) {
        group.collect { e -> "    - ${e.label} (${formatPath(e.file, projectDir)})" }.join('\n')
    }

    /**
     * Returns '' for a null file and the canonical path when there is no projectDir or the file
     * lies outside it. Otherwise it returns the path relative to projectDir with '/' separators:
     * projectDir /p and file /p/conf/a.yaml give "conf/a.yaml".
     */
    private static String formatPath(File file, File projectDir) {
        if (!file) {
            return ''
        }
        if (!projectDir) {
            return file.canonicalPath
        }
        def absolute = file.canonicalFile.toPath()
        def root = projectDir.canonicalFile.toPath()
        if (!absolute.startsWith(root)) {
            return file.canonicalPath
        }
        def relative = root.relativize(absolute).toString().replace(File.separatorChar, '/' as char)
        // When the file is projectDir itself, the relative path is empty, so the bare file name is
        // returned.
        return relative ?: file.name
    }
}
