/*
 * Serializable record pairing a stage's id and label with its category and rules.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class PipelineStage(
  val id: String,
  val label: String,
  val category: PipelineStageCategory,
  val rules: StageRules,
)
