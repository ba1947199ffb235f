package work.starlings.android.workspace.work

/** Turns sales on through the store. */
internal suspend fun enableSales(store: WorkStore) {
    // This only ever enables sales; it never turns them off.
    store.setSalesEnabled(true)
}
