/*
 * Serializable participant metadata; every field has a default, so absent keys decode to false or
 * null.
 */
package work.starlings.android

import kotlinx.serialization.Serializable

@Serializable
internal data class ParticipantMetadata(
    val owner: Boolean = false,
    val client: GuestClient? = null,
    val recording: Boolean? = null,
    val registered: Boolean? = null,
)
