package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Envelope around a single license. */
@Serializable
data class LicenseResponse(val license: CrmLicense)
