/*
 * Ingestion task whose only own setting is the '/publish/entities' URL path.
 */
package com.zaldaria.scriptrunner.library.gradle.task

class RebuildSearch extends AbstractIngestionTask {
    final String urlPath = '/publish/entities'

}
