/*
 * Wraps a subject-kind string as an open enum that accepts any string, maps read aliases to their
 * canonical value on construction, and serializes back as the stored value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Open set: lead, project, organization.
 *
 * The `"partner"` wire value is read as `ORGANIZATION`.
 */
@JvmInline
@Serializable(with = InboxSubjectRefKind.Serializer::class)
value class InboxSubjectRefKind private constructor(val value: String) {
    /**
     * Wrapping goes through of, so aliases are rewritten, and unwrapping emits the stored value,
     * which is never "partner".
     */
    object Serializer : WireOpenEnumSerializer<InboxSubjectRefKind>(
        serialName = "work.starlings.contracts.InboxSubjectRefKind",
        wrap = { of(it) },
        unwrap = { it.value },
    )

    override fun toString(): String = value

    companion object {
        val LEAD = InboxSubjectRefKind("lead")
        val PROJECT = InboxSubjectRefKind("project")
        val ORGANIZATION = InboxSubjectRefKind("organization")

        val known: List<InboxSubjectRefKind> = listOf(LEAD, PROJECT, ORGANIZATION)

        val readAliases: Map<String, String> = mapOf("partner" to "organization")

        /**
         * Unknown strings pass through unchanged, so of("invoice") is valid but absent from known,
         * and of("partner") equals ORGANIZATION.
         */
        fun of(raw: String): InboxSubjectRefKind = InboxSubjectRefKind(readAliases[raw] ?: raw)
    }
}
