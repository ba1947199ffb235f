/*
 * A kotlinx.serialization record for one signature party; the JSON key signed_at maps to signedAt.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties defaulting to null may be missing from the input, while every other property must be
 * present when decoding.
 */
@Serializable
data class DocsSignatureParty(
    val id: String,
    val email: String,
    val name: String? = null,
    val role: String,
    val sequence: Int,
    val status: String,
    @SerialName("signed_at") val signedAt: String? = null,
    val url: String? = null,
)
