package work.starlings.android.workspace.team

/**
 * Send pasted text through [pasteAndSend].
 */
suspend fun pasteCandidates(
    store: ThreadStore,
    text: String,
    candidates: List<String>,
) {
    // Exceptions from pasteAndSend reach the caller unchanged.
    pasteAndSend(store, text, candidates)
}
