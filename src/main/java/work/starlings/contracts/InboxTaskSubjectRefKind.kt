package work.starlings.contracts

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Open wire-kind vocabulary for `InboxTaskSubjectRef.kind` — JSON carries a plain string. */
@JvmInline
@Serializable(with = InboxTaskSubjectRefKind.Serializer::class)
public value class InboxTaskSubjectRefKind(public val value: String) {
    /**
     * The constructor skips alias mapping; build kinds from wire strings with of.
     */
    public companion object {
        public val LEAD: InboxTaskSubjectRefKind = InboxTaskSubjectRefKind("lead")
        public val PROJECT: InboxTaskSubjectRefKind = InboxTaskSubjectRefKind("project")

        /** Also read from the `partner` alias; always emitted as `organization`. */
        public val ORGANIZATION: InboxTaskSubjectRefKind = InboxTaskSubjectRefKind("organization")
        public val MEETING: InboxTaskSubjectRefKind = InboxTaskSubjectRefKind("meeting")

        /** Known wire kinds for `InboxTaskSubjectRef.kind`. */
        public val known: List<InboxTaskSubjectRefKind> = listOf(
            LEAD,
            PROJECT,
            ORGANIZATION,
            MEETING,
        )

        /** Read-side wire values that are accepted but normalize to a canonical form. */
        public val readAliases: Map<String, String> = mapOf(
            "partner" to "organization",
        )

        /**
         * Aliases apply only here: of("partner") equals ORGANIZATION, and an unlisted string is
         * kept as given, never rejected.
         */
        public fun of(raw: String): InboxTaskSubjectRefKind =
            InboxTaskSubjectRefKind(readAliases[raw] ?: raw)
    }

    /**
     * Decoding goes through of, so aliases normalize; encoding writes value, so a normalized kind
     * emits its canonical string.
     */
    internal object Serializer : WireOpenEnumSerializer<InboxTaskSubjectRefKind>(
        serialName = "work.starlings.contracts.InboxTaskSubjectRefKind",
        wrap = { InboxTaskSubjectRefKind.of(it) },
        unwrap = { it.value },
    )
}
