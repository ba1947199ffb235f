/*
 * Serializable lifecycle event: a kind, an atMs timestamp and an optional reason.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class StarlingsEventsBatchLifecycle(
    val kind: StarlingsEventsLifecycleKindValue,
    val atMs: Long,
    val reason: String? = null,
)
