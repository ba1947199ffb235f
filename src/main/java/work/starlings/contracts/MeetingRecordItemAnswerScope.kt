/*
 * Wraps the string naming where an answer to a meeting record item applies.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** 議事記録項目への回答の適用範囲: ワークスペース / 対象。 */
@Serializable
@JvmInline
value class MeetingRecordItemAnswerScope(val value: String) {
    companion object {
        val WORKSPACE = MeetingRecordItemAnswerScope("workspace")
        val SUBJECT = MeetingRecordItemAnswerScope("subject")

        /**
         * Equality compares the strings, so decoded values match these constants.
         */
        val known: List<MeetingRecordItemAnswerScope> = listOf(WORKSPACE, SUBJECT)
    }
}
