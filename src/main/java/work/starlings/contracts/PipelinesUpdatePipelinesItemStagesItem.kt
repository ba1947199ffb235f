package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * updatePipelines item stages item
 */
@Serializable
public data class PipelinesUpdatePipelinesItemStagesItem(
  public val id: String? = null,
  public val label: String,
  public val category: PipelinesUpdatePipelinesItemStagesItemCategory,
  public val rules: StageRules? = null,
)
