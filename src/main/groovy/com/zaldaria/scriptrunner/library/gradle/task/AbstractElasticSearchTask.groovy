/*
 * Base for Gradle tasks that work against an Elasticsearch cluster: it holds the connection
 * settings and index name as task inputs and gives subclasses one helper that runs a closure with
 * a RestHighLevelClient built from them.
 */
package com.zaldaria.scriptrunner.library.gradle.task

import com.zaldaria.scriptrunner.elastic.ElasticSearchClientUtil

import groovy.transform.stc.ClosureParams
import groovy.transform.stc.SimpleType

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional

abstract class AbstractElasticSearchTask extends DefaultTask {
    @Input
    final Property<String> url = project.objects.property(String)
    @Input
    final Property<String> indexName = project.objects.property(String)
    @Input
    final Property<String> username = project.objects.property(String)
    @Input
    @Optional
    final Property<String> password = project.objects.property(String)

    /**
     * Reads the properties only when called, during execution, passes them with the closure to
     * ElasticSearchClientUtil and returns the closure's result.
     */
    protected <T> T withElasticSearch(@ClosureParams(value=SimpleType, options=["org.elasticsearch.client.RestHighLevelClient"]) Closure<T> action) {
        ElasticSearchClientUtil.withElasticSearch(url.get(), username.get(), password.getOrNull(), action)
    }
}
