package work.starlings.android.keep.ui

/** Runs a detail-page action [block]. */
private suspend fun runAction(
    block: suspend () -> Unit
) {
    // Exceptions from block propagate to the caller unchanged.
    block()
}
