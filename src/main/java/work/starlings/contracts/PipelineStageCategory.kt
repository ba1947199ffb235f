/*
 * Wraps a category string in an inline value class, so kotlinx.serialization writes it as the bare
 * string; four common categories are predefined.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
public value class PipelineStageCategory(
  public val `value`: String,
) {
  public companion object {
    public val OPEN: PipelineStageCategory = PipelineStageCategory("open")

    public val WON: PipelineStageCategory = PipelineStageCategory("won")

    public val LOST: PipelineStageCategory = PipelineStageCategory("lost")

    public val DONE: PipelineStageCategory = PipelineStageCategory("done")

    /**
     * Lists only the four predefined categories, while the constructor still accepts any other
     * string.
     */
    public val known: List<PipelineStageCategory> = listOf(
      OPEN,
      WON,
      LOST,
      DONE,
    )
  }
}
