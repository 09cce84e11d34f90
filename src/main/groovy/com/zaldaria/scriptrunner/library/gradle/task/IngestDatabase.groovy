/*
 * Ingestion task that adds only its own URL path to AbstractIngestionTask.
 */
package com.zaldaria.scriptrunner.library.gradle.task

class IngestDatabase extends AbstractIngestionTask {
    final String urlPath = '/import/code'

}
