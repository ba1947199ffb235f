package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Recovery key: its `public_key`, the list of `holders`, and who created it and when. */
@Serializable
data class KeepRecoveryKey(
    @SerialName("public_key") val publicKey: String,
    val holders: List<String>,
    @SerialName("created_by") val createdBy: String,
    @SerialName("created_at") val createdAt: String
)
