/*
 * Applies workflow function id adoptions to deployment yaml files by regex substitution on the raw
 * text. rewrite takes each adoption, passes every existing file's text to adoptIdInYaml, writes a
 * file back only when the returned text differs, and logs either the changed paths or a warning.
 * adoptIdInYaml replaces matching id lines and then hands its result to syncUuidInConfigJson for
 * quoted uuid entries. Getting the unchanged text back is the signal that a file holds no match.
 */
package com.zaldaria.scriptrunner.deployment

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.gradle.api.logging.Logger

/**
 * Rewrites adopted workflow function ids in the deployment source
 * yaml(s) in place, preserving each old id as a {@code # legacyId: "..."}
 * comment using the original line's own indentation. The rewrite is done
 * via raw text substitution so the rest of the yaml is left untouched.
 */
class AdoptedIdYamlRewriter {

    /**
     * For each adopted {@code [yamlId:, cloudId:]} entry, rewrites
     * whichever of the existing {@code sourceYamlFiles} contain it;
     * entries with a missing id or with yamlId == cloudId are skipped.
     */
    public static void rewrite(List<Map> adoptions, List<File> sourceYamlFiles, Logger logger) {
        // Missing files are dropped once, before the loop, and a null list counts as empty.
        def existing = (sourceYamlFiles ?: []).findAll { it.exists() }
        for (adoption in adoptions) {
            String oldId = adoption.yamlId as String
            String newId = adoption.cloudId as String
            if (!oldId || !newId || oldId == newId) {
                continue
            }
            // This findAll both writes files and collects the changed ones; returning false leaves
            // out files whose text came back equal.
            def updated = existing.findAll { file ->
                def original = file.getText('UTF-8')
                def rewritten = adoptIdInYaml(original, oldId, newId)
                if (rewritten == original) {
                    return false // not in this file
                }
                // Files are written one at a time, so a failure partway through leaves the earlier
                // files already rewritten.
                file.setText(rewritten, 'UTF-8')
                true
            }
            if (updated) {
                logger?.lifecycle('Updated workflow function id {} -> {} in {} (old id kept as # legacyId)', oldId, newId, updated*.path.join(', '))
            } else {
                logger?.warn('Could not find id {} in the source yaml (it may come from a placeholder mapping). ' +
                        'Update it to {} manually so future deploys without --onDuplicate do not create duplicates.', oldId, newId)
            }
        }
    }

    /**
     * Converts each {@code id: "oldId"} line into {@code # legacyId: "oldId"}
     * above {@code id: "newId"}, keeping the line's indentation, and syncs a
     * matching uuid in config json. Returns the original text if nothing changed.
     */
    static String adoptIdInYaml(String text, String oldId, String newId) {
        def quoted = Pattern.quote(oldId)
        // Matches a whole line: indentation is group 1, and an optional quote is group 2, which
        // must repeat after the id; only spaces or tabs may follow. For example, "  id: 'abc'"
        // with oldId abc matches with a two-space indent, and Pattern.quote keeps regex characters
        // in ids literal.
        def idLine = Pattern.compile("(?m)^([ \\t]*)id:\\s*([\"']?)${quoted}\\2[ \\t]*\$")
        def matcher = idLine.matcher(text)
        def sb = new StringBuffer()
        def replacedIdLine = false
        while (matcher.find()) {
            def indent = matcher.group(1)
            // With indent "  ", abc and xyz this gives "  # legacyId: "abc"" followed by "  id:
            // "xyz"", always in double quotes.
            def replacement = "${indent}# legacyId: \"${oldId}\"\n${indent}id: \"${newId}\""
            // quoteReplacement stops a $ or backslash in the ids from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement))
            replacedIdLine = true
        }
        matcher.appendTail(sb)
        def result = sb.toString()
        // The uuid sync runs on the id-rewritten text, so either edit alone is enough to count as
        // a change.
        def withUuid = syncUuidInConfigJson(result, oldId, newId)
        return (replacedIdLine || withUuid != result) ? withUuid : text
    }

    /**
     * Replaces a quoted {@code "uuid": "oldId"} entry with the new id,
     * keeping the original quote character and spacing.
     */
    static String syncUuidInConfigJson(String text, String oldId, String newId) {
        // The backreference \1 requires the same quote character around both key and value, while
        // groups 2 and 3 keep the spacing around the colon; for example, "uuid" : "abc" becomes
        // "uuid" : "xyz", but mixed quotes never match.
        def pattern = Pattern.compile("([\"'])uuid\\1(\\s*):(\\s*)\\1${Pattern.quote(oldId)}\\1")
        def matcher = pattern.matcher(text)
        def sb = new StringBuffer()
        def replaced = false
        while (matcher.find()) {
            def q = matcher.group(1)
            def replacement = "${q}uuid${q}${matcher.group(2)}:${matcher.group(3)}${q}${newId}${q}"
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement))
            replaced = true
        }
        if (!replaced) {
            return text
        }
        matcher.appendTail(sb)
        return sb.toString()
    }
}
