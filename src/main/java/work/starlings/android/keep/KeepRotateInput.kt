/*
 * Serializable payload holding a key version, member wraps, an optional recovery-wrapped key and
 * the item list.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepRotateInput(
    @SerialName("key_version") val keyVersion: Int,
    val members: List<KeepMemberWrap>,
    @SerialName("recovery_wrapped_key") val recoveryWrappedKey: KeepWrappedKey?,
    val items: List<KeepRotateItem>,
)
