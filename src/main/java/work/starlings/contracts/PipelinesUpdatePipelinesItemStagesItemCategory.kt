/*
 * Wraps a stage category string in an inline, serializable value class, so it encodes as a plain
 * string and any string decodes, not only the four constants declared in the companion.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class PipelinesUpdatePipelinesItemStagesItemCategory(
    val value: String,
) {
    companion object {
        val OPEN: PipelinesUpdatePipelinesItemStagesItemCategory = PipelinesUpdatePipelinesItemStagesItemCategory("open")
        val WON: PipelinesUpdatePipelinesItemStagesItemCategory = PipelinesUpdatePipelinesItemStagesItemCategory("won")
        val LOST: PipelinesUpdatePipelinesItemStagesItemCategory = PipelinesUpdatePipelinesItemStagesItemCategory("lost")
        val DONE: PipelinesUpdatePipelinesItemStagesItemCategory = PipelinesUpdatePipelinesItemStagesItemCategory("done")

        /**
         * Holds just the four constants above, in declaration order; equality compares the wrapped
         * string, so a decoded "won" equals WON.
         */
        val known: List<PipelinesUpdatePipelinesItemStagesItemCategory> = listOf(
            OPEN,
            WON,
            LOST,
            DONE,
        )
    }
}
