package work.starlings.android.workspace.team

/** Returns a reference to the store's call cancellation. */
internal fun cancelCallAction(store: TeamStore): () -> Unit = store::cancelCall
