package work.starlings.android

import kotlinx.serialization.Serializable

/**
 * Identifies the app and the device, serialized as `app` and `device`.
 */
@Serializable
data class GuestClient(
    val app: String,
    val device: String,
)
