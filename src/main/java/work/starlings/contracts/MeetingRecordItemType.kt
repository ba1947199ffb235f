/*
 * Wraps a meeting record item's type string in an inline value class serialized as the plain
 * string, so any wire value decodes, while the companion names eleven known types.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class MeetingRecordItemType(val value: String) {
    /**
     * Returns the raw wire value, so string templates print e.g. open_question rather than a
     * wrapped form.
     */
    override fun toString(): String = value

    companion object {
        val DECISION = MeetingRecordItemType("decision")
        val AGREEMENT = MeetingRecordItemType("agreement")
        val OPEN_QUESTION = MeetingRecordItemType("open_question")
        val CONTESTED_POINT = MeetingRecordItemType("contested_point")
        val TASK = MeetingRecordItemType("task")
        val TERM_CHOICE = MeetingRecordItemType("term_choice")
        val PARKING_LOT = MeetingRecordItemType("parking_lot")
        val PROCESS_DRAFT = MeetingRecordItemType("process_draft")
        val ACTIVITY = MeetingRecordItemType("activity")
        val PRODUCT = MeetingRecordItemType("product")
        val PAIN_POINT = MeetingRecordItemType("pain_point")

        /**
         * Holds all eleven constants in declaration order; a decoded type outside this list is
         * still a valid instance.
         */
        val known = listOf(
            DECISION,
            AGREEMENT,
            OPEN_QUESTION,
            CONTESTED_POINT,
            TASK,
            TERM_CHOICE,
            PARKING_LOT,
            PROCESS_DRAFT,
            ACTIVITY,
            PRODUCT,
            PAIN_POINT,
        )
    }
}
