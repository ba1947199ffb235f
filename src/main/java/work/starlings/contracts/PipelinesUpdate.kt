/*
 * Serializable payload carrying a list of pipelines and optional moves, which default to null when
 * omitted.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class PipelinesUpdate(
  public val pipelines: List<PipelinesUpdatePipelinesItem>,
  public val moves: List<PipelinesUpdateMovesItem>? = null,
)
