package work.starlings.android.workspace.work

import work.starlings.contracts.InboxFollowUpItem

/**
 * The mail leg of the follow-up action. The e-mail draft is the user's own mail client, opened with a
 * mailto: link.
 */
internal object FollowUpMail {
    /** Longest mailto: link that still carries the body; past it the body goes on the clipboard. */
    const val LINK_MAX = 1900

    /**
     * Compose a mailto: link (RFC 6068): recipients in the path, subject+body percent-encoded into the
     * query. A null body is left out of the query.
     */
    fun url(to: List<String>, subject: String, body: String?): String {
        // The subject always leads the query; the body is appended only when non-null.
        val query = listOf("subject=" + WorkRoute.encode(subject)) +
            listOfNotNull(body?.let { "body=" + WorkRoute.encode(it) })
        // Recipients belong in the path as one comma-separated run, with the '@' left readable.
        val path = to.joinToString(",") { WorkRoute.encode(it).replace("%40", "@") }
        return "mailto:$path?${query.joinToString("&")}"
    }

    /** A draft ready to open: the link and whether the body had to go on the clipboard instead. */
    data class Draft(val url: String, val bodyOnClipboard: Boolean)

    /**
     * Build the draft, degrading when the body won't fit a link: an oversized body is left out of the
     * link and the caller puts it on the clipboard instead.
     */
    fun draft(to: List<String>, subject: String, body: String): Draft {
        /**
         * The full link is built first, so the length check measures the encoded string that would
         * actually be opened.
         */
        val full = url(to, subject, body)
        if (full.length <= LINK_MAX) return Draft(full, bodyOnClipboard = false)
        /**
         * Only the body is dropped; recipients and subject stay, so a very long subject can still
         * leave the link over LINK_MAX.
         */
        return Draft(url(to, subject, null), bodyOnClipboard = true)
    }

    /**
     * Split a follow-up item's task ids into [kept, dropped] against the checked set.
     */
    fun split(item: InboxFollowUpItem, kept: Set<String>): Pair<List<String>, List<String>> =
        item.tasks.map { it.id }.partition { it in kept }
}
