package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The machine-readable trail of one AI step: which model from which provider did which job, and
 * from where.
 */
@Serializable
data class AIProvenance(
    val use: AIProvenanceUse,
    val provider: AIProvenanceProvider,
    val model: String,
    val where: AIProvenanceWhere,
)
