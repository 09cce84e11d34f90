/*
 * Syncs a search index with a set of YAML metadata files, where each file becomes an upserted
 * document keyed "git-<id>-latest" with its versions' code paths swapped for file text. Any
 * indexed document carrying the same source value but lacking a matching file is deleted. Updates
 * and deletes go out in one bulk request, and a failure of any item fails the build.
 */
package com.zaldaria.scriptrunner.library.gradle.task

import com.zaldaria.scriptrunner.library.gradle.ParsedYamlFile

import org.elasticsearch.action.bulk.BulkRequest
import org.elasticsearch.action.delete.DeleteRequest
import org.elasticsearch.action.search.ClearScrollRequest
import org.elasticsearch.action.search.SearchRequest
import org.elasticsearch.action.search.SearchScrollRequest
import org.elasticsearch.action.support.WriteRequest
import org.elasticsearch.action.update.UpdateRequest
import org.elasticsearch.client.RestHighLevelClient
import org.elasticsearch.common.unit.TimeValue
import org.elasticsearch.index.query.TermQueryBuilder
import org.elasticsearch.search.builder.SearchSourceBuilder
import org.elasticsearch.search.fetch.subphase.FetchSourceContext
import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.TaskAction
import org.yaml.snakeyaml.Yaml

/**
 * This task will upload {@link #metadataFiles} to ElasticSearch index at {@link #indexName}.
 */
class UpdateElasticSearchIndex extends AbstractElasticSearchTask {

    private static final String TYPE = '_doc'

    @InputFiles
    FileCollection metadataFiles

    @Input
    final Property<String> source = project.objects.property(String)

    @TaskAction
    void updateElasticSearch() {
        withElasticSearch { client ->
            def bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL)

            bulkRequest.add(updateRequests())

            // The ids to delete are read from the index before this bulk runs.
            bulkRequest.add(deleteRequests(client))

            def bulkResponse = client.bulk(bulkRequest)

            if (bulkResponse.hasFailures()) {
                throw new GradleException(bulkResponse.buildFailureMessage())
            }
        }
    }

    private List<ParsedYamlFile> loadDocs() {
        def yaml = new Yaml()
        // Each call parses the files afresh, so edits made by updateRequests never reach
        // deleteRequests.
        metadataFiles.collect { file ->
            file.withReader { reader ->
                new ParsedYamlFile(file, yaml.load(reader) as Map)
            }
        }
    }

    protected List<UpdateRequest> updateRequests() {
        loadDocs().collect { doc ->
            def yaml = doc.yaml
            // For example, id "foo" becomes "git-foo", giving document id "git-foo-latest".
            yaml.id = "git-${yaml.id}".toString()
            yaml.latest = true
            yaml.source = source.get()

            // replace each version's code path with the file's content
            yaml.version.each { version ->
                version.code = new File(doc.file.parentFile, version.code).text
            }

            // docAsUpsert creates the document when absent and otherwise merges these fields into
            // it.
            new UpdateRequest(indexName.get(), TYPE, "${yaml.id}-latest").doc(yaml).docAsUpsert(true)
        }
    }

    protected List<DeleteRequest> deleteRequests(RestHighLevelClient client) {
        // Rebuilds the same key as the update path from the raw id, and toString matters because a
        // GString does not equal the String ids in contains.
        def existingIds = loadDocs().collect { "git-${it.yaml['id']}-latest" }*.toString().toSet()
        def docIdsToBeDeleted = idsInIndex(client).findAll { !existingIds.contains(it) }
        docIdsToBeDeleted.collect { new DeleteRequest(indexName.get(), TYPE, it) }
    }

    private List<String> idsInIndex(RestHighLevelClient client) {
        def ids = []

        // Only hit ids are needed, so no _source is fetched.
        def searchSource = SearchSourceBuilder.searchSource()
                .query(new TermQueryBuilder("source", this.source.get()))
                .fetchSource(FetchSourceContext.DO_NOT_FETCH_SOURCE)

        def searchRequest = new SearchRequest(indexName.get())
                .source(searchSource)
                .scroll(TimeValue.timeValueSeconds(5))
        def response = client.search(searchRequest)

        // page through all hits with the scroll API until an empty page comes back, then release
        // the scroll context
        while (response.hits.size() > 0) {
            ids.addAll response.hits*.id

            def scrollRequest = new SearchScrollRequest(response.scrollId)
                    .scroll(TimeValue.timeValueSeconds(5))

            response = client.searchScroll(scrollRequest)
        }
        def clearScrollRequest = new ClearScrollRequest()
        clearScrollRequest.addScrollId(response.scrollId)
        client.clearScroll(clearScrollRequest)

        ids
    }

}
