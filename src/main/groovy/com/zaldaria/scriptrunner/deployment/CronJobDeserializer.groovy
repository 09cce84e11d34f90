/*
 * Jackson deserializer that picks the concrete config type for a cron job from its JSON: a job
 * with a jql or cql query becomes an EscalationJobDtoInterface, and any other becomes a
 * ScheduledJobDtoInterface.
 */
package com.zaldaria.scriptrunner.deployment

import com.zaldaria.sr.cloud.commons.dtos.CronJobConfigInterface
import com.zaldaria.sr.cloud.commons.dtos.EscalationJobDtoInterface
import com.zaldaria.sr.cloud.commons.dtos.ScheduledJobDtoInterface
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

class CronJobDeserializer extends JsonDeserializer<CronJobConfigInterface> {
    @Override
    CronJobConfigInterface deserialize(JsonParser p, DeserializationContext ctxt) {
        ObjectMapper mapper = p.codec
        JsonNode node = mapper.readTree(p)
        // A key present with a JSON null value counts as absent, so {"jql": null} is read as a
        // scheduled job.
        boolean hasJql = node.has("jql") && !node.get("jql").isNull()
        boolean hasCql = node.has("cql") && !node.get("cql").isNull()
        if (hasJql || hasCql) {
            return mapper.treeToValue(node, EscalationJobDtoInterface)
        } else {
            return mapper.treeToValue(node, ScheduledJobDtoInterface)
        }
    }
}
