/*
 * Holds one per-kind row of favorite-migration counts, split into legacy, shared and pending
 * totals.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The counts are Long values, and SerialName gives them snake_case JSON keys.
 */
@Serializable
data class FavoriteMigrationStatusResponseWireByKindItem(
  val kind: FavoriteMigrationStatusResponseWireByKindItemKind,
  @SerialName("legacy_count")
  val legacyCount: Long,
  @SerialName("shared_count")
  val sharedCount: Long,
  @SerialName("pending_count")
  val pendingCount: Long,
)
