/*
 * Serializable record of one proposed task: title, quote text, responsible party and a confidence
 * score.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class TaskCandidate(
    val title: String,
    val quote: String,
    val responsible: TaskCandidateResponsible,
    val confidence: Double
)
