package com.zaldaria.sr.cloud.commons.model.behaviours

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * A behaviour: its script runs on the views named in its config, for the projects and issue types
 * (or service desks and request types) in its mappings.
 */
@JsonDeserialize(as = ImmutableBehaviours)
interface Behaviours {
}
