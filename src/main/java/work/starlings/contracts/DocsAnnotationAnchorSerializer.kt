package work.starlings.contracts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A `type`-discriminated union. Values this revision recognizes
 * decode into their concrete `DocsAnnotationAnchor` case; any other value decodes into
 * `DocsAnnotationAnchor.Other` carrying the raw JSON object. Encoding a
 * `DocsAnnotationAnchor.Other` writes `raw` back,
 * so unknown values round-trip unchanged.
 */
public object DocsAnnotationAnchorSerializer : WireUnionSerializer<DocsAnnotationAnchor>(
    serialName = "work.starlings.contracts.DocsAnnotationAnchor",
    key = "type",
) {
    /**
     * An unrecognized discriminator never throws here; it becomes Other, so payloads with new
     * anchor types still decode.
     */
    override fun decode(json: Json, discriminator: String, element: JsonObject): DocsAnnotationAnchor =
        when (discriminator) {
            "text" -> json.decodeFromJsonElement(DocsTextAnchor.serializer(), element)
            "pdf" -> json.decodeFromJsonElement(DocsPdfAnchor.serializer(), element)
            else -> DocsAnnotationAnchor.Other(element)
        }

    /**
     * Other writes back the exact object it was decoded from, including its original type key and
     * any extra fields.
     */
    override fun encode(json: Json, value: DocsAnnotationAnchor): JsonElement = when (value) {
        is DocsTextAnchor -> json.encodeToJsonElement(DocsTextAnchor.serializer(), value)
        is DocsPdfAnchor -> json.encodeToJsonElement(DocsPdfAnchor.serializer(), value)
        is DocsAnnotationAnchor.Other -> value.raw
    }
}
