/*
 * Serializable device record: id, name and a selected flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class StarlingsCLIDeviceState(
    val id: String,
    val name: String,
    val selected: Boolean,
)
