/*
 * Serializable request body for a signature request, carrying an optional subject, message and
 * expiry alongside a required list of parties.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocsCreateSignatureRequest(
    val subject: String? = null,
    val message: String? = null,
    val parties: List<Party>,
    @SerialName("expires_in_days") val expiresInDays: Int? = null,
) {
    /**
     * Each party must have an email, while its name may be left null.
     */
    @Serializable
    data class Party(
        val email: String,
        val name: String? = null,
    )
}
