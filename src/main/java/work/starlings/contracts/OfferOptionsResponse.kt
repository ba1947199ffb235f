/*
 * Models the offer options payload as five lists of item types for kotlinx.serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OfferOptionsResponse(
    val currencies: List<OfferOptionsResponseCurrenciesItem>,
    @SerialName("payment_terms") val paymentTerms:
        List<OfferOptionsResponsePaymentTermsItem>,
    @SerialName("delivery_conditions") val deliveryConditions:
        List<OfferOptionsResponseDeliveryConditionsItem>,
    @SerialName("corporate_entities") val corporateEntities:
        List<OfferOptionsResponseCorporateEntitiesItem>,
    val links: List<OfferOptionsResponseLinksItem>,
)
