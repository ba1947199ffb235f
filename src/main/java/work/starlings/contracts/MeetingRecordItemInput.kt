/*
 * Wraps the string naming the source a meeting record item came from, serialized as that bare
 * string.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** 議事記録項目の入力種別 — 音声 / アジェンダ / チャット / 写真 / 文書 / 記録。 */
@Serializable
@JvmInline
value class MeetingRecordItemInput(val value: String) {
    companion object {
        val SPEECH = MeetingRecordItemInput("speech")
        val AGENDA = MeetingRecordItemInput("agenda")
        val CHAT = MeetingRecordItemInput("chat")
        val PHOTO = MeetingRecordItemInput("photo")
        val DOCUMENT = MeetingRecordItemInput("document")
        val RECORD = MeetingRecordItemInput("record")

        /**
         * Order follows the constant declarations; unrecognised strings still construct but are
         * absent here.
         */
        val known: List<MeetingRecordItemInput> = listOf(SPEECH, AGENDA, CHAT, PHOTO, DOCUMENT, RECORD)
    }
}
