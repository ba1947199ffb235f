/*
 * Wraps a client name so it serializes as the bare string, with mac, ios and web predefined.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PeerHeartbeatRequestClient(
    val value: String,
) {
    companion object {

        val MAC: PeerHeartbeatRequestClient = PeerHeartbeatRequestClient("mac")
        val IOS: PeerHeartbeatRequestClient = PeerHeartbeatRequestClient("ios")
        val WEB: PeerHeartbeatRequestClient = PeerHeartbeatRequestClient("web")

        /**
         * Strings outside this list still deserialize without error, since the constructor does no
         * checking.
         */
        val known: List<PeerHeartbeatRequestClient> = listOf(
            MAC,
            IOS,
            WEB,
        )
    }
}
