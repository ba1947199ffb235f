/*
 * Carries an optional participant identity for a mute request, which defaults to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantMuteRequest(
    val identity: String? = null,
)
