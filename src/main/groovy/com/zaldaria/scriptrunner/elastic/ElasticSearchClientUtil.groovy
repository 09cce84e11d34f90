/*
 * Runs a caller's closure against an Elasticsearch high-level REST client built for one host with
 * basic-auth credentials, then closes it. The URL overload only splits the URL into scheme, host
 * and port and delegates to the host-based method.
 */
package com.zaldaria.scriptrunner.elastic

import groovy.transform.stc.ClosureParams
import groovy.transform.stc.SimpleType
import org.apache.http.HttpHost
import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder
import org.elasticsearch.client.RestClient
import org.elasticsearch.client.RestHighLevelClient

class ElasticSearchClientUtil {

    static <T> T withElasticSearch(HttpHost httpHost, String username, String password,
        @ClosureParams(value = SimpleType, options = "org.elasticsearch.client.RestHighLevelClient") Closure<T> action) {
        // Each call builds a new client and connection pool, so nothing is shared between calls.
        def builder = RestClient.builder(httpHost)
        // Sends the given basic credentials with every request
        builder.setHttpClientConfigCallback { HttpAsyncClientBuilder httpClientBuilder ->
            def provider = new BasicCredentialsProvider()
            provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password))
            httpClientBuilder.disableAuthCaching()
            httpClientBuilder.setDefaultCredentialsProvider(provider)
        }
        // withCloseable closes the client whether the closure returns or throws, so the closure
        // must not keep the client; its result is returned unchanged.
        return new RestHighLevelClient(builder).withCloseable(action)
    }

    static <T> T withElasticSearch(String url, String username, String password,
        @ClosureParams(value = SimpleType, options = "org.elasticsearch.client.RestHighLevelClient") Closure<T> action) {
        // Any path or query in the URL is dropped; a missing port yields -1, which HttpHost treats
        // as the scheme's default.
        def uri = url.toURI()
        return withElasticSearch(new HttpHost(uri.host, uri.port, uri.scheme), username, password, action)
    }
}
