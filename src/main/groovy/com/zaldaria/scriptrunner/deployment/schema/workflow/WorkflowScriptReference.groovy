/*
 * Models a workflow script given either as inline content or as a file referenced by uuid; each
 * variant's single field is final and set only by its constructor.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

interface WorkflowScriptReference {

    static class Inline implements WorkflowScriptReference {
        final String content

        Inline(String content) {
            this.content = content
        }
    }

    static class File implements WorkflowScriptReference {
        final String uuid

        File(String uuid) {
            this.uuid = uuid
        }
    }
}
