package work.starlings.android

import kotlinx.serialization.Serializable

/** Chat message in the legacy wire format. */
@Serializable internal data class LegacyChat(
    val id: String,
    val timestamp: Long,
    val message: String,
    /** Optional marker; omitted from the encoded form when null. */
    val ignoreLegacy: Boolean? = null,
)
