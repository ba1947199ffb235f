/*
 * Holds required counts plus optional "internal" (read into isInternal) and client maps, both null
 * when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmSubjectCountsResponse(
    val counts: Map<String, Long>,
    @SerialName("internal") val isInternal: Map<String, Long>? = null,
    val client: Map<String, Long>? = null,
)
