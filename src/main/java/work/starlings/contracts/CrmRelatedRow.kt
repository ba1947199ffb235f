package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A minimal `{id, title, status}` row; only the id is required.
 */
@Serializable
data class CrmRelatedRow(val id: String, val title: String? = null, val status: String? = null)
