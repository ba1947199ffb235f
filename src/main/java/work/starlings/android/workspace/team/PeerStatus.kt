package work.starlings.android.workspace.team

import work.starlings.contracts.PeerStatusValue

/** A peer's presence, with the string used for it on the wire. */
enum class PeerStatus(val wire: String) {
    /**
     * Wire strings must stay distinct: of() returns the first entry whose string matches exactly,
     * case included.
     */
    DND("dnd"),
    IN_MEETING("in_meeting"),
    BUSY("busy"),
    AVAILABLE("available"),
    ACTIVE("active"),
    OFFLINE("offline");

    /** Only IN_MEETING, AVAILABLE and ACTIVE count as reachable. */
    val isReachable: Boolean get() = this == IN_MEETING || this == AVAILABLE || this == ACTIVE

    companion object {
        /** The status whose wire string matches [value]; unknown values read as OFFLINE. */
        fun of(value: PeerStatusValue): PeerStatus =
            entries.find { it.wire == value.value } ?: OFFLINE
    }
}
