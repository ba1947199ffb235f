/*
 * Inline wrapper that serializes a pipeline kind as its plain string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class PipelineKind(val value: String) {
    companion object {
        val LEAD = PipelineKind("lead")
        val PROJECT = PipelineKind("project")

        /**
         * Other strings still construct kinds absent from this list.
         */
        val known: List<PipelineKind> = listOf(LEAD, PROJECT)
    }
}
