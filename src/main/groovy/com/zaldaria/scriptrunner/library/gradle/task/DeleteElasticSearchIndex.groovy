/*
 * Gradle task that deletes one Elasticsearch index, the one named by indexName.
 */
package com.zaldaria.scriptrunner.library.gradle.task

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest
import org.gradle.api.tasks.TaskAction

class DeleteElasticSearchIndex extends AbstractElasticSearchTask {

    @TaskAction
    void deleteIndex() {
        // The delete runs inside withElasticSearch, which passes the client into this closure.
        withElasticSearch { client ->
            client.indices().delete(
                    new DeleteIndexRequest(indexName.get()))
        }
    }

}
