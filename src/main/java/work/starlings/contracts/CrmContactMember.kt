/*
 * Serializable contact member record; name may be omitted and defaults to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmContactMember(
    val email: String,
    val name: String? = null,
    val calls: Long,
)
