/*
 * Wraps any source string in an inline value that serializes as the plain string, so unlisted
 * sources still decode; INTEREST is the only entry in known.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Open string enum of inbox item sources.
 */
@Serializable
@JvmInline
value class InboxInterestItemSource(val value: String) {
    override fun toString(): String = value
    companion object {
        val INTEREST = InboxInterestItemSource("interest")
        val known: List<InboxInterestItemSource> = listOf(INTEREST)
    }
}
