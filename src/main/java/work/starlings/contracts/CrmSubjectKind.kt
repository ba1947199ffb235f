package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Open set of CRM subject kinds: wire values outside [known] are kept as they are.
 */
@JvmInline
@Serializable(with = CrmSubjectKind.Serializer::class)
public value class CrmSubjectKind(public val value: String) {
    public companion object {
        public val LEAD: CrmSubjectKind = CrmSubjectKind("lead")
        public val PROJECT: CrmSubjectKind = CrmSubjectKind("project")
        public val ORGANIZATION: CrmSubjectKind = CrmSubjectKind("organization")
        public val EVENT: CrmSubjectKind = CrmSubjectKind("event")

        public val known: List<CrmSubjectKind> = listOf(
            LEAD,
            PROJECT,
            ORGANIZATION,
            EVENT,
        )

        /**
         * Legacy wire values mapped to their canonical kind when read.
         */
        public val readAliases: Map<String, String> = mapOf("partner" to "organization")

        /**
         * Aliases are resolved before wrapping, so of("partner") equals ORGANIZATION. Unknown
         * strings pass through unchanged. The plain constructor skips this mapping.
         */
        public fun of(raw: String): CrmSubjectKind = CrmSubjectKind(readAliases[raw] ?: raw)
    }

    /**
     * Reads go through of, so legacy values are normalised on decode. Writes emit value verbatim,
     * so unknown kinds round-trip intact.
     */
    public object Serializer : WireOpenEnumSerializer<CrmSubjectKind>(
        serialName = "work.starlings.contracts.CrmSubjectKind",
        wrap = { CrmSubjectKind.of(it) },
        unwrap = { it.value },
    )
}
