/*
 * Serializable contact where only id is required; name, email and title default to null when
 * absent.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmRelatedContact(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    val title: String? = null,
)
