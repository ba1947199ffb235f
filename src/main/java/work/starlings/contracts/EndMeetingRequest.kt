/*
 * Serializable request body with one optional everyone flag, null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class EndMeetingRequest(
    val everyone: Boolean? = null,
)
