package work.starlings.android.workspace.team

import java.time.Instant
import java.time.ZonedDateTime

import work.starlings.contracts.PeerIntent
import work.starlings.contracts.PeerWire

/** A status the user can pick for themselves, collapsed from presence. */
enum class PeerStatusOption {
    /**
     * AVAILABLE and FOCUSED carry setsDnd with a null dndUntil, while OFFLINE leaves DND as it
     * was.
     */
    AVAILABLE, FOCUSED, UNAVAILABLE, OFFLINE;

    /** What choosing this option sets. */
    data class Resolved(
        val intent: PeerIntent?,
        val intentUntil: Instant?,
        val dndUntil: Instant?,
        val setsDnd: Boolean,
    )

    val invisible: Boolean get() = this == OFFLINE

    /** The settings this option maps to, given the current moment (the end-of-day horizon needs it). */
    fun resolve(now: ZonedDateTime): Resolved = when (this) {
        // Back to normal: no DND, the available intent.
        AVAILABLE -> Resolved(intent = PeerIntent.AVAILABLE, intentUntil = null, dndUntil = null, setsDnd = true)

        // Focus until the end of the day.
        FOCUSED -> Resolved(intent = PeerIntent.FOCUSED, intentUntil = endOfDay(now), dndUntil = null, setsDnd = true)

        // DND until the end of the day.
        UNAVAILABLE -> Resolved(intent = null, intentUntil = null, dndUntil = endOfDay(now), setsDnd = true)

        // Invisible only; DND is not touched.
        OFFLINE -> Resolved(intent = null, intentUntil = null, dndUntil = null, setsDnd = false)
    }

    /**
     * Example: now at 14:30 in a +02:00 zone gives 21:59:59Z on that day.
     */
    companion object {
        /** The end-of-day horizon: 23:59:59.000 on the day of [now], in its zone, as an instant. */
        fun endOfDay(now: ZonedDateTime): Instant =
            now.withHour(23).withMinute(59).withSecond(59).withNano(0).toInstant()

        /** The option a peer currently reflects, read back from the peer record. */
        fun selected(peer: PeerWire?): PeerStatusOption = when {
            // A missing peer record reads as AVAILABLE.
            peer == null -> AVAILABLE
            // Checks run in order: an invisible peer reads OFFLINE even in DND, and DND outranks a
            // FOCUSED intent.
            peer.invisible -> OFFLINE
            peer.presence == PeerStatus.DND -> UNAVAILABLE
            peer.intent == PeerIntent.FOCUSED -> FOCUSED
            else -> AVAILABLE
        }
    }
}
