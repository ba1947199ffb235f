package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Wire values for the reason given when an issue's state is updated. */
@JvmInline
@Serializable
value class CrmIssueUpdateStateReason(public val value: String) {
    public companion object {
        public val COMPLETED: CrmIssueUpdateStateReason = CrmIssueUpdateStateReason("completed")
        public val NOT_PLANNED: CrmIssueUpdateStateReason = CrmIssueUpdateStateReason("not_planned")

        /**
         * Any string decodes as a reason, so check membership here rather than assuming one of
         * these two.
         */
        public val known: List<CrmIssueUpdateStateReason> = listOf(
            COMPLETED,
            NOT_PLANNED,
        )
    }
}
