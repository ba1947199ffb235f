package work.starlings.android.workspace.team

/**
 * Flip the thread's mute flag.
 */
suspend fun toggleThreadMute(
    store: ThreadStore,
) {
    // Exceptions from toggleMute reach the caller uncaught.
    store.toggleMute()
}
