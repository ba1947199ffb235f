package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A contact an interaction involved; name and email decode as null when absent.
 */
@Serializable
data class CrmInteractionContact(
    val id: String,
    val name: String? = null,
    val email: String? = null,
)
