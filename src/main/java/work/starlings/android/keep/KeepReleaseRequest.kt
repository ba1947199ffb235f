package work.starlings.android.keep

/** A request to release an item from a vault. */
data class KeepReleaseRequest(
    val requestId: String,
    /** The vault as the agent named it. */
    val vault: String,
    /** The item as the agent named it. */
    val item: String,
    val agent: String,
    val task: String,
    val reason: String?,
    val sessionPublicKey: String,
)
