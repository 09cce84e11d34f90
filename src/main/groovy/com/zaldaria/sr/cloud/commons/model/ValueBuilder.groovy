package com.zaldaria.sr.cloud.commons.model

/**
 * Copies a value with some properties changed: from(source) takes every property of the source
 * that the built type has, a call such as file(uuid) sets one property, and build() makes the
 * new value.
 */
class ValueBuilder<T> {
    private final Class<T> type
    private final Map<String, Object> values = [:]

    ValueBuilder(Class<T> type) {
        this.type = type
    }

    ValueBuilder<T> from(Object source) {
        source.properties.each { name, value ->
            if (!(name in ['class', 'metaClass']) && type.metaClass.hasProperty(null, name)) {
                values[name] = value
            }
        }
        this
    }

    def methodMissing(String name, Object args) {
        values[name] = ((Object[]) args)[0]
        this
    }

    T build() {
        type.newInstance(values)
    }
}
