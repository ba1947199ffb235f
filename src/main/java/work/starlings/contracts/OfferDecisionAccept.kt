package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An accept decision. It carries the acceptor's optional name and e-mail
 * and the ids of the selected optional items. The `decision` field is
 * always written, even when it holds its default value.
 */
@Serializable
public data class OfferDecisionAccept(
    @EncodeDefault
    @SerialName("decision")
    public val decision: OfferDecisionAcceptDecision = OfferDecisionAcceptDecision.ACCEPT,
    @SerialName("accepted_by_name")
    public val acceptedByName: String? = null,
    @SerialName("accepted_by_email")
    public val acceptedByEmail: String? = null,
    @SerialName("selected_optional_ids")
    public val selectedOptionalIds: List<String>? = null,
) : OfferDecision
