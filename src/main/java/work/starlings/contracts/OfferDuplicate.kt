package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields are optional and nullable.
 */
@Serializable
public data class OfferDuplicate(
    @SerialName("lead_id") public val leadId: String? = null,
    @SerialName("organization_id") public val organizationId: String? = null,
)
