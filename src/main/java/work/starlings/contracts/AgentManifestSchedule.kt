/*
 * Serializable schedule with a required cron string; description defaults to null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class AgentManifestSchedule(
    val cron: String,
    val description: String? = null,
)
