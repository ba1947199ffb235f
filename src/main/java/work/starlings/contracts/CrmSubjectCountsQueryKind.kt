package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Wraps the wire string, so values outside [known] still deserialize
 * instead of throwing.
 */

@JvmInline
@Serializable
value class CrmSubjectCountsQueryKind(val value: String) {
    companion object {
        val LEAD = CrmSubjectCountsQueryKind("lead")
        val PROJECT = CrmSubjectCountsQueryKind("project")

        /**
         * Decoded values may fall outside this list, so test membership instead of assuming lead
         * or project.
         */
        val known: List<CrmSubjectCountsQueryKind> = listOf(
            LEAD,
            PROJECT,
        )
    }
}
