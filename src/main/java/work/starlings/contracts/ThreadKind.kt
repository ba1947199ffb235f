/*
 * Holds a thread-kind code in an inline value class. Its private constructor means values come
 * only from the constants or from of, which maps legacy aliases first. The nested Serializer
 * decodes through of and encodes the stored value.
 */
package work.starlings.contracts

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * ThreadKind（線の種類；open enum — 未知の code もそのまま string として保持する）。
 *
 * 旧名（partner）は読み出し時に正規名へ寄せる。
 */
@JvmInline
@Serializable(with = ThreadKind.Serializer::class)
value class ThreadKind private constructor(val value: String) {
    companion object {
        val DM = ThreadKind("dm")
        val PROJECT = ThreadKind("project")
        val LEAD = ThreadKind("lead")
        val ORGANIZATION = ThreadKind("organization")
        val TEAM = ThreadKind("team")
        val MEETING = ThreadKind("meeting")
        val EVENT = ThreadKind("event")
        val GUEST = ThreadKind("guest")

        /** 既知の種類の一覧。 */
        val known: List<ThreadKind> = listOf(
            DM, PROJECT, LEAD,
            ORGANIZATION, TEAM, MEETING,
            EVENT, GUEST,
        )

        /** 読み出し用の互換対応（旧名 → 正規名）。 */
        val readAliases: Map<String, String> = mapOf(
            "partner" to "organization",
        )

        /**
         * Unknown codes pass through unchanged, while of("partner") yields the value
         * "organization", which equals ORGANIZATION.
         */
        fun of(raw: String): ThreadKind = ThreadKind(readAliases[raw] ?: raw)
    }

    /**
     * Decoding goes through of, so old names are normalized on read and never written back out.
     */
    object Serializer : WireOpenEnumSerializer<ThreadKind>(
        serialName = "work.starlings.contracts.ThreadKind",
        wrap = { of(it) },
        unwrap = { it.value },
    )
}
