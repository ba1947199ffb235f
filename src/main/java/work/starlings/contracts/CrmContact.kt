package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A contact of the workspace's CRM: its primary email, any further addresses, its job title and
 * organization.
 */
@Serializable
data class CrmContact(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    val emails: List<String> = emptyList(),
    val title: String? = null,
    @SerialName("organization_name") val organizationName: String? = null,
)
