/*
 * Serializable response holding candidates, an engine value and provenance, which defaults to
 * null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class TaskCandidatesResponse(
    val candidates: List<TaskCandidate>,
    val engine: TaskCandidatesResponseEngine,
    val provenance: AIProvenance? = null,
)
