/*
 * Holds five accent strings as a kotlinx serializable record, with ctaHover and ctaDown stored
 * under cta_hover and cta_down.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is absent.
 */
@Serializable
data class WorkspaceDescriptorAccentPaletteLight(
    val cta: String,
    @SerialName("cta_hover") val ctaHover: String,
    @SerialName("cta_down") val ctaDown: String,
    val mark: String,
    val focus: String,
)
