/*
 * Request body whose optional deviceName is serialized under the key device_name.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocsTokenRequest(
    @SerialName("device_name")
    val deviceName: String? = null,
)
