/*
 * Serializable payload that wraps a list of home module settings for an update.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class HomePreferencesUpdate(
    val modules: List<HomeModuleSettingWire>,
)
