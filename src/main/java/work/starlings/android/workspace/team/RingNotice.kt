package work.starlings.android.workspace.team

/** The visible side of an incoming ring: what the person sees and where
 *  it leads. Pure data. */
data class RingNotice(
    val key: String,
    val callerName: String,
    val roomSlug: String?,
    val joinUrl: String?,
    val isCall: Boolean = false,
    val isAgentAsk: Boolean = false,
)
