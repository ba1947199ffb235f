/*
 * Wraps a status string as a serializable inline value, so any string decodes, while the companion
 * names six standard statuses.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PeerStatusValue(val value: String) {
    /**
     * Returns the raw string, so interpolation shows the wire value.
     */
    override fun toString(): String = value

    companion object {
        val DND = PeerStatusValue("dnd")
        val IN_MEETING = PeerStatusValue("in_meeting")
        val BUSY = PeerStatusValue("busy")
        val AVAILABLE = PeerStatusValue("available")
        val ACTIVE = PeerStatusValue("active")
        val OFFLINE = PeerStatusValue("offline")

        /**
         * Equality compares the wrapped string, so decoded values match these entries.
         */
        val known: List<PeerStatusValue> = listOf(
            DND,
            IN_MEETING,
            BUSY,
            AVAILABLE,
            ACTIVE,
            OFFLINE,
        )
    }
}
