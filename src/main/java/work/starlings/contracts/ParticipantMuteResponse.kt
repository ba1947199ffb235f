/*
 * Carries one Long field, muted, as a kotlinx.serialization response payload.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable data class ParticipantMuteResponse(val muted: Long)
