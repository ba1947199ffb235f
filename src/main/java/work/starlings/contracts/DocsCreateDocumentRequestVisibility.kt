/*
 * Wraps a document visibility string; known lists the three recognized values, but any string can
 * be constructed.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class DocsCreateDocumentRequestVisibility(
    public val value: String,
) {
    public companion object {
        public val INTERNAL: DocsCreateDocumentRequestVisibility = DocsCreateDocumentRequestVisibility("internal")

        public val LINK: DocsCreateDocumentRequestVisibility = DocsCreateDocumentRequestVisibility("link")

        public val PUBLIC: DocsCreateDocumentRequestVisibility = DocsCreateDocumentRequestVisibility("public")

        public val known: List<DocsCreateDocumentRequestVisibility> = listOf(
            INTERNAL,
            LINK,
            PUBLIC,
        )
    }
}
