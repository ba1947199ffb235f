/*
 * Enumerates the host room's media states as singleton objects. Only Failed carries data: a
 * message describing the failure.
 */
package work.starlings.android.host

/** Host-room media vocabulary, independent of LiveKit. */
sealed interface HostMediaState {
    data object Idle : HostMediaState
    data object Connecting : HostMediaState
    data object Live : HostMediaState
    data object Reconnecting : HostMediaState
    data object Interrupted : HostMediaState
    data object Ended : HostMediaState
    data class Failed(val message: String) : HostMediaState
}
