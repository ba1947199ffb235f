/*
 * Serializable record of one unresolved entry; only targetRef is renamed, to target_ref, and kind
 * stays a plain String here.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class FavoriteMigrationStatusResponseWireUnresolvedItem(
  public val kind: String,
  @SerialName("target_ref")
  public val targetRef: String,
  public val code: String,
  public val attempts: Long,
)
