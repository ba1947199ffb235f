/*
 * Describes one decision ask as a kotlinx.serialization data class, mapping snake_case JSON keys
 * to camelCase Kotlin properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the properties given a null default may be missing from the JSON, and they decode to null.
 * Every other property is required, so decoding fails if it is absent. Timestamps and emails stay
 * plain strings and are never parsed.
 */
@Serializable
data class DecisionAsk(
    val id: String,
    val status: DecisionAskStatus,
    val question: String,
    val context: String? = null,
    val options: List<DecisionAskOption>,
    val recommendation: String,
    @SerialName("default_by")
    val defaultBy: String,
    val overdue: Boolean,
    val subject: DecisionAskSubject? = null,
    val links: List<DecisionAskLinksItem>,
    @SerialName("waits_on_email")
    val waitsOnEmail: String,
    @SerialName("asked_by")
    val askedBy: String,
    @SerialName("asked_by_email")
    val askedByEmail: String,
    @SerialName("created_at")
    val createdAt: String,
    val answer: String? = null,
    @SerialName("answer_label")
    val answerLabel: String? = null,
    @SerialName("answer_note")
    val answerNote: String? = null,
    @SerialName("answered_at")
    val answeredAt: String? = null,
    @SerialName("answered_by_email")
    val answeredByEmail: String? = null,
    @SerialName("core_decision_id")
    val coreDecisionId: String? = null,
)
