/*
 * Converts CrmSubjectCreate to and from JSON, choosing each variant's serializer from a
 * discriminator string and keeping unrecognized objects as Other.
 */
package work.starlings.contracts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object CrmSubjectCreateSerializer :
    WireUnionSerializer<CrmSubjectCreate>("work.starlings.contracts.CrmSubjectCreate", "kind") {
    /**
     * For example, "project" decodes the whole element as CrmProjectCreate, while an unknown value
     * such as "task" yields Other holding that element.
     */
    override fun decode(json: Json, discriminator: String, element: JsonObject): CrmSubjectCreate =
        when (discriminator) {
            "lead" -> json.decodeFromJsonElement(CrmLeadCreate.serializer(), element)
            "project" -> json.decodeFromJsonElement(CrmProjectCreate.serializer(), element)
            else -> CrmSubjectCreate.Other(element)
        }

    /**
     * Other writes back its stored object unchanged; a new subtype needs its own branch because
     * this when must be exhaustive.
     */
    override fun encode(json: Json, value: CrmSubjectCreate): JsonElement =
        when (value) {
            is CrmLeadCreate -> json.encodeToJsonElement(CrmLeadCreate.serializer(), value)
            is CrmProjectCreate -> json.encodeToJsonElement(CrmProjectCreate.serializer(), value)
            is CrmSubjectCreate.Other -> value.raw
        }
}
