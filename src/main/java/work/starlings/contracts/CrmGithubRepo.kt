/*
 * Describes one GitHub repository entry for kotlinx.serialization; only label and milestone may be
 * missing, and then they decode as null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmGithubRepo(
    val id: String,
    val owner: String,
    val repo: String,
    val label: String? = null,
    val milestone: String? = null,
    @SerialName("is_primary") val isPrimary: Boolean,
)
