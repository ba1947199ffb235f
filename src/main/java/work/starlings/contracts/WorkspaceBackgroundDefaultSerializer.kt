/*
 * Converts the default background union to and from JSON. It passes the key "mode" to the base
 * union serializer and dispatches on the discriminator string it supplies. "generated" and "image"
 * hand the whole object to their own serializers, and any other value becomes Other with the raw
 * object kept.
 */
package work.starlings.contracts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object WorkspaceBackgroundDefaultSerializer :
    WireUnionSerializer<WorkspaceBackgroundDefault>(
        serialName = "work.starlings.contracts.WorkspaceBackgroundDefault",
        key = "mode",
    ) {
    override fun decode(
        json: Json,
        discriminator: String,
        element: JsonObject,
    ): WorkspaceBackgroundDefault = when (discriminator) {
        "generated" -> json.decodeFromJsonElement(WorkspaceBackgroundGeneratedDefault.serializer(), element)
        "image" -> json.decodeFromJsonElement(WorkspaceBackgroundImageDefault.serializer(), element)
        else -> WorkspaceBackgroundDefault.Other(element)
    }

    /**
     * Encoding chooses by runtime type, so Other returns its stored object as it is, with its
     * original fields and without re-encoding.
     */
    override fun encode(
        json: Json,
        value: WorkspaceBackgroundDefault,
    ): JsonElement = when (value) {
        is WorkspaceBackgroundGeneratedDefault -> json.encodeToJsonElement(WorkspaceBackgroundGeneratedDefault.serializer(), value)
        is WorkspaceBackgroundImageDefault -> json.encodeToJsonElement(WorkspaceBackgroundImageDefault.serializer(), value)
        is WorkspaceBackgroundDefault.Other -> value.raw
    }
}
