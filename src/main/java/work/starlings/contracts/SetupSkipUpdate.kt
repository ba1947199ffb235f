/*
 * Serializable payload pairing one step string with its skipped flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SetupSkipUpdate(val step: String, val skipped: Boolean)
