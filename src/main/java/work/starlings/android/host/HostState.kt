package work.starlings.android.host

/**
 * State of hosting a meeting from this device.
 */
data class HostState(
    val phase: HostPhase = HostPhase.IDLE,
    val failure: String? = null,
    val room: String? = null,
    val meetingId: String? = null,
    /** This phone's identity in the room it hosts. */
    val ownIdentity: String? = null,
    /** This phone holds the host role; false while hosting = companion. */
    val holdsHost: Boolean = false,
    /** When this host's lease runs out, epoch millis. */
    val leaseExpiresAtMs: Long? = null,
    /** The lease could not be confirmed. */
    val leaseLapsed: Boolean = false,
    /** The meeting is being transcribed on this device right now. */
    val transcribing: Boolean = false,
    /** The hosted room is a colleague room. */
    val colleaguesRoom: Boolean = false,
    /** A pending offer to take over hosting. */
    val pendingHostOffer: String? = null,
    val notice: HostNotice? = null,
) {
    /** Companion while hosting: another device holds the host role. */
    val isCompanion: Boolean get() = phase == HostPhase.HOSTING && !holdsHost

    /** Whether the hosted room is the internal "team" room. */
    val isInternalRoom: Boolean get() = room == "team"

    /**
     * Leaving ends the meeting when this phone holds the host role and the room
     * is neither the internal room nor a colleague room.
     */
    val exitEndsMeeting: Boolean get() = holdsHost && !isInternalRoom && !colleaguesRoom

    /**
     * Offer "end for everyone": only the host of the internal room, while hosting.
     */
    val offersEndForEveryone: Boolean
        get() = phase == HostPhase.HOSTING && holdsHost && isInternalRoom

    /**
     * A companion may offer to take host.
     */
    val offersTakeHost: Boolean get() = phase == HostPhase.HOSTING && !holdsHost
}
