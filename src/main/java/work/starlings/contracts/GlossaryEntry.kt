/*
 * Describes a glossary term with its aliases, meaning, scope and supporting evidence.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The updatedAt field maps to the updated_at key and holds a Long, not a string.
 */
@Serializable
data class GlossaryEntry(
    val id: String,
    val term: String,
    val aliases: List<String>,
    val meaning: String,
    val scope: GlossaryScope,
    val evidence: GlossaryEntryEvidence,
    @SerialName("updated_at")
    val updatedAt: Long,
)
