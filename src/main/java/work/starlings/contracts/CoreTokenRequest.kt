/*
 * Token request body; the optional device name serializes under the key device_name.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoreTokenRequest(
    @SerialName("device_name")
    val deviceName: String? = null,
)
