/*
 * Serializable wire shape pairing a home module id with its enabled flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class HomeModuleSettingWire(
    val id: String,
    val enabled: Boolean,
)
