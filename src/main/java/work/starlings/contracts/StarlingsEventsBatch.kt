package work.starlings.contracts

import kotlinx.serialization.Serializable

// Serialized snapshot of a meeting: its code, capture time, optional title,
// the roster and an optional lifecycle. `title` and `lifecycle` may be
// missing from the input and then decode as null.
@Serializable
data class StarlingsEventsBatch(
    val schemaVersion: Long,
    val meetingCode: String,
    val capturedAtMs: Long,
    val title: String? = null,
    val roster: List<StarlingsEventsBatchPerson>,
    val lifecycle: StarlingsEventsBatchLifecycle? = null,
)
