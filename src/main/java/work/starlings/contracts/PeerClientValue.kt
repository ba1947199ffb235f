/*
 * Serializable inline wrapper around a client-type string, with three predefined values collected
 * in a list.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable @JvmInline value class PeerClientValue(val value: String) {
    /**
     * Returns the raw string, so string templates show it without a wrapper.
     */
    override fun toString(): String = value

    companion object {
        val MAC = PeerClientValue("mac")
        val IOS = PeerClientValue("ios")
        val WEB = PeerClientValue("web")
        val known: List<PeerClientValue> = listOf(MAC, IOS, WEB)
    }
}
