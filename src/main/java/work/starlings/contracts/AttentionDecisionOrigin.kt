/*
 * Serializable origin that references a decision by id, with the type tag always written even when
 * left at its default.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttentionDecisionOrigin(
    @EncodeDefault val type: AttentionDecisionOriginType = AttentionDecisionOriginType.DECISION,
    @SerialName("decision_id") val decisionId: String,
) : AttentionOrigin
