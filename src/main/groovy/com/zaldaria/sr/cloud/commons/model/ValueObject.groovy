package com.zaldaria.sr.cloud.commons.model

/**
 * Base of the configuration values read from extensions.yaml and sent to the backend. Each
 * property can also be read in accessor form, as uuid() for uuid.
 */
abstract class ValueObject {

    def methodMissing(String name, Object args) {
        if (((Object[]) args).length == 0 && hasProperty(name)) {
            return getProperty(name)
        }
        throw new MissingMethodException(name, getClass(), (Object[]) args)
    }
}
