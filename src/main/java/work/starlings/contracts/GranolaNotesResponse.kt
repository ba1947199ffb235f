/*
 * Holds one page of note rows plus their counters.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys imported_count and indexed_at map to these camelCase properties.
 */
@Serializable
data class GranolaNotesResponse(
  val notes: List<GranolaNoteRow>,
  val cursor: String? = null,
  @SerialName("imported_count") val importedCount: Long,
  @SerialName("indexed_at") val indexedAt: Long? = null,
)
