/*
 * Holds one attention request as a serializable record: who asked whom, the prompt with its
 * options and selection rules, and the answer once given.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Multi-word fields use snake_case JSON keys through SerialName; only the five nullable fields
 * default to null and may be absent when decoding, while every other field must be present.
 */
@Serializable
public data class AttentionRequest(
    val id: String,
    val kind: AttentionKind,
    val state: AttentionState,
    val revision: Long,
    val origin: AttentionOrigin,
    @SerialName(value = "recipient_email")
    val recipientEmail: String,
    @SerialName(value = "asked_by_email")
    val askedByEmail: String,
    @SerialName(value = "asked_by")
    val askedBy: String,
    val prompt: String,
    val context: String? = null,
    val options: List<AttentionOption>,
    @SerialName(value = "selection_mode")
    val selectionMode: AttentionSelectionMode,
    @SerialName(value = "allows_custom_answer")
    val allowsCustomAnswer: Boolean,
    val recommendation: String? = null,
    @SerialName(value = "default_by")
    val defaultBy: String? = null,
    val subject: DecisionAskSubject? = null,
    val links: List<AttentionRequestLinksItem>,
    @SerialName(value = "created_at")
    val createdAt: String,
    val answer: AttentionAnswer? = null
)
