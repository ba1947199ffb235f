/*
 * Wraps a status string in an inline value class that serializes as the bare string, and names the
 * four known statuses as constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class DocsCreateDocumentRequestFrontmatterStatus(val value: String) {
    /**
     * Returns the raw string, so templates and logs show the status itself.
     */
    override fun toString(): String = value

    companion object {
        val CURRENT: DocsCreateDocumentRequestFrontmatterStatus = DocsCreateDocumentRequestFrontmatterStatus("current")
        val DATED: DocsCreateDocumentRequestFrontmatterStatus = DocsCreateDocumentRequestFrontmatterStatus("dated")
        val SUPERSEDED: DocsCreateDocumentRequestFrontmatterStatus = DocsCreateDocumentRequestFrontmatterStatus("superseded")
        val DRAFT: DocsCreateDocumentRequestFrontmatterStatus = DocsCreateDocumentRequestFrontmatterStatus("draft")

        /**
         * Lists only the named constants; the constructor does no checking, so decoding any other
         * string still produces an instance.
         */
        val known: List<DocsCreateDocumentRequestFrontmatterStatus> = listOf(
            CURRENT,
            DATED,
            SUPERSEDED,
            DRAFT,
        )
    }
}
