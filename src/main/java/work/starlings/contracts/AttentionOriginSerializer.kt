/*
 * Maps AttentionOrigin to and from JSON by the string in its "type" field. Thread questions and
 * decisions go through their own generated serializers, and any other type is carried as an Other
 * object.
 */
package work.starlings.contracts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Dispatches on the `type` discriminator. The known types decode off the whole
 * object. Unknown types keep their payload in [AttentionOrigin.Other.raw].
 */
public object AttentionOriginSerializer : WireUnionSerializer<AttentionOrigin>(
    "work.starlings.contracts.AttentionOrigin",
    "type",
) {
    /**
     * The known serializers receive the full object, including "type". For example,
     * {"type":"poll",...} matches neither case and becomes Other wrapping that exact object.
     */
    override fun decode(
        json: Json,
        discriminator: String,
        element: JsonObject,
    ): AttentionOrigin =
        when (discriminator) {
            "thread_question" -> json.decodeFromJsonElement(AttentionThreadOrigin.serializer(), element)
            "decision" -> json.decodeFromJsonElement(AttentionDecisionOrigin.serializer(), element)
            else -> AttentionOrigin.Other(element)
        }

    /**
     * Other returns its stored object as-is instead of rebuilding it.
     */
    override fun encode(
        json: Json,
        value: AttentionOrigin,
    ): JsonElement =
        when (value) {
            is AttentionThreadOrigin -> json.encodeToJsonElement(AttentionThreadOrigin.serializer(), value)
            is AttentionDecisionOrigin -> json.encodeToJsonElement(AttentionDecisionOrigin.serializer(), value)
            is AttentionOrigin.Other -> value.raw
        }
}
