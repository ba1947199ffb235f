/*
 * Holds a favorite-migration status reply: a shared-availability flag, per-kind count rows and
 * unresolved items.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps these fields to snake_case JSON keys, while unresolved keeps its own name.
 */
@Serializable
data class FavoriteMigrationStatusResponseWire(
  @SerialName("shared_available")
  val sharedAvailable: Boolean,
  @SerialName("by_kind")
  val byKind: List<FavoriteMigrationStatusResponseWireByKindItem>,
  val unresolved: List<FavoriteMigrationStatusResponseWireUnresolvedItem>,
)
