package work.starlings.android.workspace.docs

import android.content.res.Resources
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import work.starlings.android.R

/**
 * A sent signature request: its parties with their status, when it expires, and the mailer's
 * reason when the request could not be delivered.
 */
@Serializable
data class DocsSignatureRequest(
    val id: String,
    val status: String,
    val parties: List<DocsSignatureParty>,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("delivery_error") val deliveryError: String? = null,
) {
    /** The message to show when the mailer rejected the request; null when it went out. */
    fun deliveryFailure(resources: Resources): String? =
        deliveryError?.let { resources.getString(R.string.docs_sign_not_delivered, it) }
}
