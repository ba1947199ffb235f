package work.starlings.android.workspace.team

/** The peer's client and its version. */
data class PeerDevice(
    /** The client's label as received. */
    val client: String,
    /** The app version; null when not known. */
    val version: String?,
)
