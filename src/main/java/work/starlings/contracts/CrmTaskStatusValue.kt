/*
 * Wraps a task status string in an inline value class that serializes as the bare string, with
 * constants for recognized statuses.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CrmTaskStatusValue(val value: String) {
    /**
     * Returns the raw string, so interpolation shows the status itself.
     */
    override fun toString(): String = value

    companion object {
        val PENDING = CrmTaskStatusValue("pending")
        val IN_PROGRESS = CrmTaskStatusValue("in_progress")
        val REVIEW = CrmTaskStatusValue("review")
        val BLOCKED = CrmTaskStatusValue("blocked")
        val COMPLETED = CrmTaskStatusValue("completed")
        val CANCELLED = CrmTaskStatusValue("cancelled")
        val PROPOSED = CrmTaskStatusValue("proposed")
        val DECLINED = CrmTaskStatusValue("declined")

        /**
         * Holds the eight named constants; other strings still construct valid values.
         */
        val known: List<CrmTaskStatusValue> = listOf(
            PENDING,
            IN_PROGRESS,
            REVIEW,
            BLOCKED,
            COMPLETED,
            CANCELLED,
            PROPOSED,
            DECLINED
        )
    }
}
