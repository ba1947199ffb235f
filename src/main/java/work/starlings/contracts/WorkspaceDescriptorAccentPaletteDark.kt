/*
 * Holds four required accent strings as a kotlinx serializable record, with onAccent stored under
 * the key on_accent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceDescriptorAccentPaletteDark(
    val accent: String,
    val hover: String,
    val down: String,
    @SerialName("on_accent") val onAccent: String,
)
