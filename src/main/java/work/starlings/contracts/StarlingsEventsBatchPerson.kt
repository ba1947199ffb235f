/*
 * Serializable person entry: a name plus a speaking flag that may be omitted.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class StarlingsEventsBatchPerson(
    val name: String,
    val speaking: Boolean? = null,
)
