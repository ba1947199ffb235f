/*
 * Wraps an anchor type string, serialized as the bare string and printed as it; TEXT is the only
 * entry in known.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class DocsTextAnchorType(val value: String) {
    override fun toString(): String = value

    companion object {
        val TEXT = DocsTextAnchorType("text")
        val known: List<DocsTextAnchorType> = listOf(TEXT)
    }
}
