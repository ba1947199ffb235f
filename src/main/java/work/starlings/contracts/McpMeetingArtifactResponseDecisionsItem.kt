/*
 * One decision in a meeting artifact response: text is required, while decision_id and door
 * default to null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class McpMeetingArtifactResponseDecisionsItem(
    val text: String,
    @SerialName("decision_id") val decisionId: String? = null,
    val door: String? = null,
)
