/*
 * Serializable wire shape listing home module settings, with an optional `updated_at` that decodes
 * to null when the field is absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class HomePreferencesResponse(
    val modules: List<HomeModuleSettingWire>,
    @SerialName("updated_at") val updatedAt: Long? = null,
)
