package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Prefill data for an untriaged touch: the sender supplies title and notes,
 * plus optional organization and contact records.
 */
@Serializable
public data class UntriagedTouchPrefill(
    public val title: String,
    public val notes: String,
    @SerialName("organization_id") public val organizationId: String? = null,
    @SerialName("organization_name") public val organizationName: String? = null,
    @SerialName("contact_id") public val contactId: String? = null,
    @SerialName("contact_name") public val contactName: String? = null,
    @SerialName("contact_email") public val contactEmail: String? = null,
)
