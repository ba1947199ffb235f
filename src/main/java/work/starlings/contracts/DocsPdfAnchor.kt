package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Anchor into a PDF document.
 */
@Serializable
public data class DocsPdfAnchor(
    @EncodeDefault
    public val type: DocsPdfAnchorType = DocsPdfAnchorType.PDF,
    public val page: Long,
    public val rects: List<List<Double>>,
    public val quote: String? = null,
) : DocsAnnotationAnchor
