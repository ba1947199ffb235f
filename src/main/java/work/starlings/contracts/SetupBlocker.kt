/*
 * Serializable record pairing a reason string with a SetupBlockerBy value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class SetupBlocker(
    val reason: String,
    val by: SetupBlockerBy,
)
