package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Коммерческие данные субъекта: офферы и лицензии. */
@Serializable
data class CrmSubjectCommercialResponse(
    val offers: List<CrmOffer>? = null,
    val licenses: List<CrmLicense>? = null,
)
