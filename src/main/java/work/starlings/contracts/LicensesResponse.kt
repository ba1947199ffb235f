package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * List envelope (`{licenses, truncated}`).
 */
@Serializable
data class LicensesResponse(val licenses: List<CrmLicense>, val truncated: Boolean)
