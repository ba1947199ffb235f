/*
 * Serializable payload for granting document access: a required role plus optional email, label,
 * verification, expiry and notify settings.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only role must be supplied; every other property defaults to null, and two use snake_case serial
 * names.
 */
@Serializable
data class DocsCreateGrant(
    val role: String,
    val email: String? = null,
    val label: String? = null,
    @SerialName("require_verification") val requireVerification: Boolean? = null,
    @SerialName("expires_in_days") val expiresInDays: Int? = null,
    val notify: Boolean? = null,
)
