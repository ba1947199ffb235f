/*
 * Wraps a board stage name as an inline string value, which kotlinx.serialization encodes as the
 * bare string. Constants for six stages are collected in a list, but the constructor accepts any
 * string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A board stage that can be hidden; [known] lists the recognized values.
 */
@JvmInline
@Serializable
public value class WorkPreferencesUpdateBoardHiddenStagesItem(public val `value`: String) {
    /**
     * Returns the raw string, so string templates print "done" rather than a wrapper form.
     */
    override fun toString(): String = value

    public companion object {
        public val QUEUED: WorkPreferencesUpdateBoardHiddenStagesItem = WorkPreferencesUpdateBoardHiddenStagesItem("queued")

        public val DOING: WorkPreferencesUpdateBoardHiddenStagesItem = WorkPreferencesUpdateBoardHiddenStagesItem("doing")

        public val REVIEW: WorkPreferencesUpdateBoardHiddenStagesItem = WorkPreferencesUpdateBoardHiddenStagesItem("review")

        public val BLOCKED: WorkPreferencesUpdateBoardHiddenStagesItem = WorkPreferencesUpdateBoardHiddenStagesItem("blocked")

        public val DONE: WorkPreferencesUpdateBoardHiddenStagesItem = WorkPreferencesUpdateBoardHiddenStagesItem("done")

        public val DROPPED: WorkPreferencesUpdateBoardHiddenStagesItem = WorkPreferencesUpdateBoardHiddenStagesItem("dropped")

        /**
         * Equality compares the wrapped string, so a freshly built instance holding "done" counts
         * as a member, matching DONE.
         */
        public val known: List<WorkPreferencesUpdateBoardHiddenStagesItem> = listOf(
            QUEUED,
            DOING,
            REVIEW,
            BLOCKED,
            DONE,
            DROPPED,
        )
    }
}
