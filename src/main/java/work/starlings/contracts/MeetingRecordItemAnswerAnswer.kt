/*
 * Wraps the string for an answer to a meeting record item, with constants for its recognised
 * values.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** 議事記録項目への回答種別: 採用 / 却下 / 編集。 */
@Serializable
@JvmInline
value class MeetingRecordItemAnswerAnswer(val value: String) {
    companion object {
        val ACCEPT = MeetingRecordItemAnswerAnswer("accept")
        val DISMISS = MeetingRecordItemAnswerAnswer("dismiss")
        val EDIT = MeetingRecordItemAnswerAnswer("edit")

        /**
         * Other strings still construct, so check membership here to spot them.
         */
        val known: List<MeetingRecordItemAnswerAnswer> = listOf(ACCEPT, DISMISS, EDIT)
    }
}
