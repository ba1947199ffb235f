package work.starlings.android.workspace.docs

/**
 * One Document Studio thread — a root annotation plus its replies.
 */
data class DocsThread(
    val root: DocsAnnotation,
    val replies: List<DocsAnnotation>,
) {
    val id: String get() = root.threadId
    /**
     * Exact match only: "Open" or any other status counts as closed.
     */
    val isOpen: Boolean get() = root.status == "open"
}
