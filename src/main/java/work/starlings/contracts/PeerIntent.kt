package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Intent reported for a peer, serialized as its plain string value.
 * [known] lists the values this build recognises.
 */
@Serializable
@JvmInline
value class PeerIntent(
    val value: String,
) {
    companion object {

        val AVAILABLE: PeerIntent = PeerIntent("available")
        val FOCUSED: PeerIntent = PeerIntent("focused")

        /**
         * Other strings still decode; equality compares value, so PeerIntent("available") equals
         * AVAILABLE.
         */
        val known: List<PeerIntent> = listOf(
            AVAILABLE,
            FOCUSED,
        )
    }
}
