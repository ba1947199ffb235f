/*
 * Carries an email and its optional avatar update time.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent avatar_updated_at decodes to null.
 */
@Serializable
data class AvatarResponse(
    val email: String,
    @SerialName("avatar_updated_at")
    val avatarUpdatedAt: Long? = null,
)
