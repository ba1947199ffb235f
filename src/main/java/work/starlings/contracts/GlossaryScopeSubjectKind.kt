/*
 * Holds a glossary subject kind as an open string value, with four named constants. Reads go
 * through of, which swaps an aliased wire string for its canonical value before wrapping, so an
 * alternate spelling lands on a known kind. The nested serializer is built from of and from value.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** A glossary subject scope binds one subject id to one of these kinds. */
@JvmInline
@Serializable(with = GlossaryScopeSubjectKind.Serializer::class)
public value class GlossaryScopeSubjectKind(public val value: String) {
    public companion object {
        public val PROJECT: GlossaryScopeSubjectKind = GlossaryScopeSubjectKind("project")
        public val LEAD: GlossaryScopeSubjectKind = GlossaryScopeSubjectKind("lead")
        public val ORGANIZATION: GlossaryScopeSubjectKind = GlossaryScopeSubjectKind("organization")
        public val EVENT: GlossaryScopeSubjectKind = GlossaryScopeSubjectKind("event")

        /**
         * Holds only canonical values, so an alias such as partner matches nothing here until of
         * has mapped it.
         */
        public val known: List<GlossaryScopeSubjectKind> = listOf(
            PROJECT,
            LEAD,
            ORGANIZATION,
            EVENT,
        )

        /** Wire values accepted on read in place of a known kind's value. */
        public val readAliases: Map<String, String> = mapOf(
            "partner" to "organization",
        )

        /**
         * For example, of("partner") gives the value "organization", equal to ORGANIZATION, while
         * an unlisted string such as "team" is wrapped unchanged rather than rejected.
         */
        public fun of(raw: String): GlossaryScopeSubjectKind =
            GlossaryScopeSubjectKind(readAliases[raw] ?: raw)
    }

    internal object Serializer : WireOpenEnumSerializer<GlossaryScopeSubjectKind>(
        "work.starlings.contracts.GlossaryScopeSubjectKind",
        { GlossaryScopeSubjectKind.of(it) },
        { it.value },
    )
}
