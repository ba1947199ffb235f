package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Open set of subject kinds a meeting agent context can refer to.
 */
@JvmInline
@Serializable(with = MeetingAgentContextSubjectKind.Serializer::class)
value class MeetingAgentContextSubjectKind(val value: String) {
    companion object {
        val PROJECT = MeetingAgentContextSubjectKind("project")
        val LEAD = MeetingAgentContextSubjectKind("lead")
        val ORGANIZATION = MeetingAgentContextSubjectKind("organization")

        /**
         * Holds canonical kinds only; alias names such as "partner" never appear here.
         */
        val known = listOf(
            PROJECT,
            LEAD,
            ORGANIZATION,
        )

        /** Wire names accepted on read and mapped to their current kind. */
        val readAliases = mapOf("partner" to "organization")

        /**
         * Strings with no alias pass through unchanged, so unknown kinds survive; of("partner")
         * equals ORGANIZATION, while of("vendor") keeps "vendor".
         */
        fun of(raw: String): MeetingAgentContextSubjectKind =
            MeetingAgentContextSubjectKind(readAliases[raw] ?: raw)
    }

    /** Decodes through [of], so read aliases are applied. */
    object Serializer : WireOpenEnumSerializer<MeetingAgentContextSubjectKind>(
        "work.starlings.contracts.MeetingAgentContextSubjectKind",
        { of(it) },
        { it.value },
    )
}
