/*
 * Carries one Boolean field, removed, as a kotlinx.serialization response payload.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable data class ParticipantRemoveResponse(val removed: Boolean)
