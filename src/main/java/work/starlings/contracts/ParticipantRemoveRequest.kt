/*
 * Carries one String field, identity, as a kotlinx.serialization request body.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable data class ParticipantRemoveRequest(val identity: String)
