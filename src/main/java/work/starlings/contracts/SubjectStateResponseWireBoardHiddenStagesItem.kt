/*
 * Wraps a board stage name as an open string value: the companion defines six stage constants and
 * lists them in known in declaration order, while any other string still wraps unchanged.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class SubjectStateResponseWireBoardHiddenStagesItem(val value: String) {
    companion object {
        val QUEUED: SubjectStateResponseWireBoardHiddenStagesItem = SubjectStateResponseWireBoardHiddenStagesItem("queued")
        val DOING: SubjectStateResponseWireBoardHiddenStagesItem = SubjectStateResponseWireBoardHiddenStagesItem("doing")
        val REVIEW: SubjectStateResponseWireBoardHiddenStagesItem = SubjectStateResponseWireBoardHiddenStagesItem("review")
        val BLOCKED: SubjectStateResponseWireBoardHiddenStagesItem = SubjectStateResponseWireBoardHiddenStagesItem("blocked")
        val DONE: SubjectStateResponseWireBoardHiddenStagesItem = SubjectStateResponseWireBoardHiddenStagesItem("done")
        val DROPPED: SubjectStateResponseWireBoardHiddenStagesItem = SubjectStateResponseWireBoardHiddenStagesItem("dropped")
        val known: List<SubjectStateResponseWireBoardHiddenStagesItem> = listOf(QUEUED, DOING, REVIEW, BLOCKED, DONE, DROPPED)
    }
}
