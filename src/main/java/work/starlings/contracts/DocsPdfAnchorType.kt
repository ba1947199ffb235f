/*
 * Wraps the string tag marking a serialized anchor as a PDF anchor; the companion holds the
 * predefined tag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Discriminator for PDF anchors.
 */
@Serializable
@JvmInline
public value class DocsPdfAnchorType(public val value: String) {
    override fun toString(): String = value

    public companion object {
        public val PDF: DocsPdfAnchorType = DocsPdfAnchorType("pdf")

        /**
         * Lists only PDF, though the constructor accepts any string.
         */
        public val known: List<DocsPdfAnchorType> = listOf(PDF)
    }
}
