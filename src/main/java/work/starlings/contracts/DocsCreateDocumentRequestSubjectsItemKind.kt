/*
 * Wraps a subject-kind string as an open enum: any string is accepted, and the five constants in
 * known are only the recognized ones. Reading goes through of, which rewrites aliases, so decoding
 * "partner" yields a value equal to ORGANIZATION.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable(with = DocsCreateDocumentRequestSubjectsItemKind.Serializer::class)
public value class DocsCreateDocumentRequestSubjectsItemKind(
    public val value: String,
) {
    public companion object {
        public val ORGANIZATION: DocsCreateDocumentRequestSubjectsItemKind = DocsCreateDocumentRequestSubjectsItemKind("organization")
        public val CONTACT: DocsCreateDocumentRequestSubjectsItemKind = DocsCreateDocumentRequestSubjectsItemKind("contact")
        public val OFFER: DocsCreateDocumentRequestSubjectsItemKind = DocsCreateDocumentRequestSubjectsItemKind("offer")
        public val LEAD: DocsCreateDocumentRequestSubjectsItemKind = DocsCreateDocumentRequestSubjectsItemKind("lead")
        public val PROJECT: DocsCreateDocumentRequestSubjectsItemKind = DocsCreateDocumentRequestSubjectsItemKind("project")
        public val known: List<DocsCreateDocumentRequestSubjectsItemKind> = listOf(
            ORGANIZATION,
            CONTACT,
            OFFER,
            LEAD,
            PROJECT,
        )

        /**
         * Alias → canonical value, applied when reading so the
         * runtime only sees the canonical spelling.
         */
        public val readAliases: Map<String, String> = mapOf(
            "partner" to "organization",
        )

        /**
         * Strings without an alias pass through unchanged, so of("vendor") keeps "vendor". Calling
         * the constructor directly skips this rewrite.
         */
        public fun of(raw: String): DocsCreateDocumentRequestSubjectsItemKind =
            DocsCreateDocumentRequestSubjectsItemKind(readAliases[raw] ?: raw)
    }

    /**
     * The two lambdas send raw strings through of and write a kind back out as its value, so an
     * aliased input is written out in its canonical spelling.
     */
    public object Serializer : WireOpenEnumSerializer<DocsCreateDocumentRequestSubjectsItemKind>(
        "work.starlings.contracts.DocsCreateDocumentRequestSubjectsItemKind",
        { of(it) },
        { it.value },
    )
}
