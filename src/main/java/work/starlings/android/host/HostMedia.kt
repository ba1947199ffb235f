package work.starlings.android.host

import kotlinx.coroutines.flow.StateFlow
import work.starlings.contracts.ConnectionDetails

/** The host media lifecycle, kept behind an interface so it can be substituted. */
interface HostMedia {
    /** The current host media state. */
    val hostState: StateFlow<HostMediaState>

    /** Joins the room's media with the given connection details. */
    suspend fun connect(room: String, details: ConnectionDetails, microphoneAllowed: Boolean)

    /** Updates whether this device holds the host role, optionally unmuting. */
    suspend fun setHoldsHost(holds: Boolean, unmute: Boolean)

    /** Leaves the room's media. */
    suspend fun disconnect()
}
