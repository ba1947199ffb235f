package work.starlings.android.workspace.team

import work.starlings.contracts.PeerIntent

/**
 * How a peer's state reads in the Team surface: either plain presence ([Status]) or an intent the
 * peer declared ([Intent]). Both map to the presence dot through [dot].
 */
sealed interface PeerDisplay {
    /** The presence the dot shows. */
    val dot: PeerStatus

    /** Plain presence; the dot shows it as is. */
    data class Status(val status: PeerStatus) : PeerDisplay {
        override val dot: PeerStatus get() = status
    }

    /** Declared intent: "focused" paints busy; every other intent paints available. */
    data class Intent(val intent: PeerIntent) : PeerDisplay {
        /**
         * An intent's dot is only ever BUSY or AVAILABLE, whatever presence the peer would
         * otherwise report.
         */
        override val dot: PeerStatus get() =
            if (intent == PeerIntent.FOCUSED) PeerStatus.BUSY else PeerStatus.AVAILABLE
    }
}
