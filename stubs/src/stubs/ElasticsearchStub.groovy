/*
 * Stand-in for an Elasticsearch 6 node: keeps indices and documents in memory and answers the
 * index create/delete, bulk update/delete, term search, scroll and clear-scroll calls that the library plugin's
 * tasks make.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper

class ElasticsearchStub {
    final Map<String, Map> indices = [:].asSynchronized()
    final Map<String, List> scrolls = [:].asSynchronized()
    HttpServer server

    ElasticsearchStub start(int port = 0) {
        server = StubHttp.start(port) { String method, URI uri, String body, ex -> handle(method, uri.path, body) }
        this
    }

    int getPort() { server.address.port }

    void stop() { server.stop(0) }

    private static Map shards() { [total: 1, successful: 1, failed: 0] }

    private List handle(String method, String path, String body) {
        def json = new JsonSlurper()
        def parts = path.split('/').findAll()
        if (parts == ['_bulk']) {
            def lines = body.readLines().findAll { it.trim() }
            def items = []
            for (int i = 0; i < lines.size(); i++) {
                Map action = json.parseText(lines[i]) as Map
                def op = action.keySet().first()
                Map meta = action[op] as Map
                def docs = indices[meta._index]?.docs
                if (docs == null) {
                    items << [(op): [_index: meta._index, _type: meta._type, _id: meta._id, status: 404,
                                     error: [type: 'index_not_found_exception', reason: "no such index [${meta._index}]".toString()]]]
                    if (op == 'update') i++
                    continue
                }
                String result
                if (op == 'update') {
                    Map update = json.parseText(lines[++i]) as Map
                    // Elasticsearch answers an update of a missing document with
                    // document_missing_exception unless an upsert is given; this stub creates the
                    // document and reports created.
                    result = docs.containsKey(meta._id) ? 'updated' : 'created'
                    docs[meta._id] = (docs[meta._id] ?: [:]) + (update.doc as Map)
                } else {
                    result = docs.remove(meta._id) != null ? 'deleted' : 'not_found'
                }
                items << [(op): [_index: meta._index, _type: meta._type, _id: meta._id, _version: 1, result: result,
                                 _shards: shards(), _seq_no: 0, _primary_term: 1, status: result == 'created' ? 201 : 200]]
            }
            return [200, [took: 1, errors: items.any { it.values().first().error }, items: items]]
        }
        if (parts == ['_search', 'scroll'] && method == 'DELETE') {
            def freed = (json.parseText(body).scroll_id as List).count { scrolls.remove(it) != null }
            return [200, [succeeded: true, num_freed: freed]]
        }
        if (parts == ['_search', 'scroll']) {
            Map request = json.parseText(body) as Map
            return [200, page(request.scroll_id as String, scrolls[request.scroll_id] ?: [])]
        }
        def index = parts ? parts[0] : null
        if (parts.size() == 2 && parts[1] == '_search') {
            Map query = json.parseText(body ?: '{}') as Map
            Map term = (query.query as Map)?.term as Map ?: [:]
            def field = term ? term.keySet().first() : null
            def expected = field ? (term[field] instanceof Map ? term[field].value : term[field]) : null
            // Here the term value must equal the whole field value, not a term of analyzed text. A
            // missing index gives no hits here, where Elasticsearch returns
            // index_not_found_exception.
            def ids = (indices[index]?.docs ?: [:]).findAll { id, doc -> !field || doc[field] == expected }.keySet().toList()
            def scrollId = UUID.randomUUID().toString()
            scrolls[scrollId] = []
            // Every match goes in the first page and the scroll then holds nothing, whereas
            // Elasticsearch pages by size, ten by default.
            return [200, page(scrollId, ids.collect { [id: it, index: index] })]
        }
        if (parts.size() == 1 && method == 'PUT') {
            if (indices.containsKey(index)) {
                return [400, [error: [type: 'resource_already_exists_exception', reason: "index [${index}] already exists".toString()], status: 400]]
            }
            indices[index] = [definition: json.parseText(body ?: '{}'), docs: [:].asSynchronized()]
            return [200, [acknowledged: true, shards_acknowledged: true, index: index]]
        }
        if (parts.size() == 1 && method == 'DELETE') {
            if (indices.remove(index) == null) {
                return [404, [error: [type: 'index_not_found_exception', reason: "no such index [${index}]".toString()], status: 404]]
            }
            return [200, [acknowledged: true]]
        }
        [404, [error: [type: 'unsupported', reason: "${method} ${path}".toString()], status: 404]]
    }

    private static Map page(String scrollId, List hits) {
        [_scroll_id: scrollId, took: 1, timed_out: false, _shards: shards(),
         hits: [total: hits.size(), max_score: null,
                hits: hits.collect { [_index: it.index, _type: '_doc', _id: it.id, _score: 1.0] }]]
    }
}
