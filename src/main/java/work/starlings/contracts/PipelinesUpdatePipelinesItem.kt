package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * updatePipelines item
 */
@Serializable
public data class PipelinesUpdatePipelinesItem(
  public val id: String? = null,
  public val label: String,
  @SerialName("is_default")
  public val isDefault: Boolean? = null,
  public val stages: List<PipelinesUpdatePipelinesItemStagesItem>,
)
