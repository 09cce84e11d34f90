/*
 * Gradle task that creates the Elasticsearch index named by indexName, with a custom analyzer for
 * code and an explicit document mapping. It gets its client from the base class helper, attaches
 * the settings and then the mapping to one CreateIndexRequest, and only then sends it, so the
 * index is created with both in a single call.
 */
package com.zaldaria.scriptrunner.library.gradle.task

import org.elasticsearch.action.admin.indices.create.CreateIndexRequest
import org.gradle.api.tasks.TaskAction

class CreateElasticSearchIndex extends AbstractElasticSearchTask {
    @TaskAction
    void createIndex() {
        withElasticSearch { client ->
            def request = new CreateIndexRequest(indexName.get())
            // The tokenizer keeps only letters and digits, so other characters split words, and it
            // emits prefixes of 3 to 20 characters. For example, "getIssue(x)" gives "get", "getI"
            // and so on up to "getIssue", while "x" is shorter than min_gram and yields nothing.
            // The analyzer then lowercases each token and folds accents; preserve_original keeps
            // both forms, so "café" is indexed as "café" and "cafe". Prefix tokens let a partial
            // name match stored code.
            request.settings(
                analysis: [
                    tokenizer: [
                        custom_code_tokenizer: [
                            type: 'edge_ngram',
                            min_gram: 3,
                            max_gram: 20,
                            token_chars: ["letter", "digit"]
                        ]
                    ],
                    filter: [
                        custom_ascii_folding: [
                            type: 'asciifolding',
                            preserve_original: true
                        ]
                    ],
                    analyzer: [
                        custom_code_analyzer: [
                            type: 'custom',
                            tokenizer: 'custom_code_tokenizer',
                            filter: [
                                'lowercase',
                                'custom_ascii_folding'
                            ]
                        ]
                    ]
                ]
            )
            // Keyword fields are stored unanalyzed and match only whole values, while text fields
            // use the default analyzer; only version.code uses the custom code analyzer. Objects
            // such as apps, version and requirements have no type of their own, so they map as
            // objects. The version bounds are short, so each must lie between -32768 and 32767.
            request.mapping(
                '_doc', [
                    properties: [
                        id: [
                            type: 'keyword'
                        ],
                        name: [
                            type: 'text'
                        ],
                        description: [
                            type: 'text'
                        ],
                        apps: [
                            properties: [
                                name: [
                                    type: 'keyword'
                                ],
                                version: [
                                    type: 'text'
                                ]
                            ]
                        ],
                        type: [
                            type: 'keyword'
                        ],
                        status: [
                            type: 'keyword'
                        ],
                        kind: [
                            type: 'keyword'
                        ],
                        features: [
                            type: 'object',
                            properties: [
                                types: [
                                    type: 'keyword'
                                ],
                                events: [
                                    type: 'text'
                                ]
                            ]
                        ],
                        tags: [
                            type: 'keyword'
                        ],
                        source: [
                            type: 'keyword'
                        ],
                        collections: [
                            type: 'keyword'
                        ],
                        version: [
                            properties: [
                                code: [
                                    type: 'text',
                                    analyzer: 'custom_code_analyzer'
                                ],
                                platform: [
                                    type: 'keyword'
                                ],
                                language: [
                                    type: 'keyword'
                                ],
                                requirements: [
                                    properties: [
                                        'app-name': [
                                            type: 'keyword'
                                        ],
                                        'min-major-version': [
                                            type: 'short'
                                        ],
                                        'min-minor-version': [
                                            type: 'short'
                                        ],
                                        'max-major-version': [
                                            type: 'short'
                                        ],
                                        'max-minor-version': [
                                            type: 'short'
                                        ]
                                    ]
                                ]
                            ]
                        ],
                        latest: [
                            type: 'boolean'
                        ]
                    ]
                ]
            )
            // The call is synchronous, and the returned response is not inspected.
            client.indices().create(request)
        }
    }
}
