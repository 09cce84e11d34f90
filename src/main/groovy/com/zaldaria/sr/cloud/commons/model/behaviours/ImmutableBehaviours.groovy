/*
 * A behaviour's settings, with JIRA as the default product and empty mappings and config when none
 * are given; toString hides the script sources. copyOf and withMappings both go through
 * ValueBuilder, which takes only the properties this class declares from the source and builds a
 * fresh instance from that map.
 */
package com.zaldaria.sr.cloud.commons.model.behaviours

import com.fasterxml.jackson.annotation.JsonInclude
import com.zaldaria.sr.cloud.commons.model.ValueBuilder
import com.zaldaria.sr.cloud.commons.model.ValueObject
import groovy.transform.ToString

@ToString(includeNames = true, ignoreNulls = true, excludes = ['typescript', 'javascript'])
@JsonInclude(JsonInclude.Include.NON_NULL)
class ImmutableBehaviours extends ValueObject implements Behaviours {
    String uuid
    String name
    String description
    Boolean enabled
    BehavioursProduct product = BehavioursProduct.JIRA
    Map<String, Set<String>> mappings = [:]
    List<Config> config = []
    String typescript
    String javascript

    static ImmutableBehaviours copyOf(Behaviours behaviours) {
        new ValueBuilder<>(ImmutableBehaviours).from(behaviours).build()
    }

    /**
     * The given mappings map is stored as passed, not copied, and every other property, config
     * included, is shared with this value.
     */
    ImmutableBehaviours withMappings(Map<String, Set<String>> mappings) {
        new ValueBuilder<>(ImmutableBehaviours).from(this).mappings(mappings).build()
    }

    /**
     * The views that the behaviour runs on.
     */
    @ToString(includeNames = true)
    static class Config extends ValueObject {
        Set<BehavioursViewType> viewTypes = []
    }
}
