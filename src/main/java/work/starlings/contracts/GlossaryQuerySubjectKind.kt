package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The constructor is private, so every outside value passes through of and has its alias folded;
 * equality compares value, so of("partner") == ORGANIZATION.
 */
@JvmInline
@Serializable(with = GlossaryQuerySubjectKind.Serializer::class)
value class GlossaryQuerySubjectKind private constructor(val value: String) {
    /**
     * Decoding goes through of, so "partner" reads as ORGANIZATION and unknown strings survive;
     * encoding writes the stored value, never the alias.
     */
    object Serializer : WireOpenEnumSerializer<GlossaryQuerySubjectKind>(
        serialName = "work.starlings.contracts.GlossaryQuerySubjectKind",
        wrap = { of(it) },
        unwrap = { it.value },
    )

    override fun toString(): String = value

    companion object {
        val PROJECT: GlossaryQuerySubjectKind = GlossaryQuerySubjectKind("project")
        val LEAD: GlossaryQuerySubjectKind = GlossaryQuerySubjectKind("lead")
        val ORGANIZATION: GlossaryQuerySubjectKind = GlossaryQuerySubjectKind("organization")
        val EVENT: GlossaryQuerySubjectKind = GlossaryQuerySubjectKind("event")

        /**
         * Known values. [readAliases] folds alternate wire values to canonical ones
         * before they are lifted into the open enum.
         */
        val known: List<GlossaryQuerySubjectKind> = listOf(
            PROJECT,
            LEAD,
            ORGANIZATION,
            EVENT,
        )

        /** Read aliases: alternate wire value -> canonical wire value. */
        val readAliases: Map<String, String> = mapOf(
            "partner" to "organization",
        )

        /** Lift a raw wire into the open enum, folding read aliases first. */
        fun of(raw: String): GlossaryQuerySubjectKind = GlossaryQuerySubjectKind(readAliases[raw] ?: raw)
    }
}
