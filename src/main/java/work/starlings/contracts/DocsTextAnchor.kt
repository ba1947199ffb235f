/*
 * Serializable text anchor implementing DocsAnnotationAnchor: a required quote, optional prefix
 * and suffix, and a type encoded even when it equals TEXT.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DocsTextAnchor(
    @EncodeDefault
    val type: DocsTextAnchorType = DocsTextAnchorType.TEXT,
    val quote: String,
    val prefix: String? = null,
    val suffix: String? = null,
) : DocsAnnotationAnchor
