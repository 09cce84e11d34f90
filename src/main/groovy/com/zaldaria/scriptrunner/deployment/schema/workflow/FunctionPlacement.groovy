/*
 * Describes where a workflow function is placed, and validate() insists that exactly one of index,
 * first or last is given.
 */
package com.zaldaria.scriptrunner.deployment.schema.workflow

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class FunctionPlacement {
    Integer index   // 0-based
    Boolean first
    Boolean last

    void validate() {
        // Groovy truth treats false like null here, so first=false with last=false and no index is
        // rejected. An index of 0 passes because it is tested against null.
        if (index == null && !first && !last)
            throw new IllegalArgumentException("Invalid placement: one of index, first, last must be provided")
        if (index != null) {
            if (index < 0)
                throw new IllegalArgumentException("Invalid placement: index must be >= 0")
            if (first || last)
                throw new IllegalArgumentException("Invalid placement: index cannot be combined with first/last")
        }
        if (first && last)
            throw new IllegalArgumentException("Invalid placement: first and last cannot both be true")
    }
}
