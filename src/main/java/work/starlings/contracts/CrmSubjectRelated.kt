/*
 * Serializable container that groups project rows, lead rows and contacts into one payload.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmSubjectRelated(
    val projects: List<CrmRelatedRow>,
    val leads: List<CrmRelatedRow>,
    val contacts: List<CrmRelatedContact>,
)
