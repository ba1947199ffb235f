/*
 * Turns JSON text into a PublicRoom through one shared, lenient Json instance, giving null for
 * malformed input or any kind other than "permanent".
 */
package work.starlings.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class PublicRoom(
    val slug: String,
    val kind: String,
    val `internal`: Boolean? = null,
    @SerialName("owner_name") val ownerName: String?,
    @SerialName("host_present") val hostPresent: Boolean? = null,
    val you: Member? = null,
) {
    @Serializable
    data class Member(
        val name: String,
        val email: String,
    )

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
            // With this off, an absent nullable key such as owner_name decodes as null, and nulls
            // are left out when encoding.
            explicitNulls = false
            // A JSON null for a non-null field such as slug fails decoding instead of falling back
            // to a default.
            coerceInputValues = false
        }

        /** Parses [text]; returns null when it is malformed or the room is not permanent. */
        fun decode(text: String): PublicRoom? =
            runCatching { json.decodeFromString<PublicRoom>(text) }
                .getOrNull()?.takeIf { it.kind == "permanent" }
    }
}
