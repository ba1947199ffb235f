package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Partial update. Fields left at their defaults (`null` or `Patch.Omit`) are skipped when encoding. */
@Serializable
data class CrmOrganizationUpdate(
    val name: String? = null,
    val url: Patch<String> = Patch.Omit,
    val industry: Patch<String> = Patch.Omit,
    val notes: Patch<String> = Patch.Omit,
    @SerialName("legal_name") val legalName: Patch<String> = Patch.Omit,
    val address: Patch<String> = Patch.Omit,
    val postcode: Patch<String> = Patch.Omit,
    val city: Patch<String> = Patch.Omit,
    val country: Patch<String> = Patch.Omit,
    @SerialName("vat_id") val vatId: Patch<String> = Patch.Omit,
    @SerialName("tax_id") val taxId: Patch<String> = Patch.Omit,
    val size: Patch<String> = Patch.Omit,
    @SerialName("owner_id") val ownerId: Patch<String> = Patch.Omit,
    val founded: Patch<String> = Patch.Omit,
    @SerialName("hq_location") val hqLocation: Patch<String> = Patch.Omit,
    @SerialName("company_type") val companyType: Patch<String> = Patch.Omit,
    @SerialName("linkedin_url") val linkedinUrl: Patch<String> = Patch.Omit,
    @SerialName("logo_url") val logoUrl: Patch<String> = Patch.Omit,
    @SerialName("logo_image_url") val logoImageUrl: Patch<String> = Patch.Omit,
    @SerialName("profile_image_url") val profileImageUrl: Patch<String> = Patch.Omit,
    val entity: Patch<String> = Patch.Omit,
    val domain: Patch<String> = Patch.Omit,
    @SerialName("is_agency") val isAgency: Boolean? = null,
    @SerialName("is_existing_client") val isExistingClient: Boolean? = null,
    @SerialName("is_partner") val isPartner: Boolean? = null,
)
