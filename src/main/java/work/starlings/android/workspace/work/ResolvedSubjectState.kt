package work.starlings.android.workspace.work

/**
 * The three flags are independent; every combination is allowed.
 */
data class ResolvedSubjectState(val listed: Boolean, val starred: Boolean, val muted: Boolean) {
    companion object {
        /** Default state: listed, neither starred nor muted. */
        val PLAIN = ResolvedSubjectState(listed = true, starred = false, muted = false)
    }
}
