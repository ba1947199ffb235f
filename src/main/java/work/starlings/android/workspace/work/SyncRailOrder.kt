package work.starlings.android.workspace.work

/** Reports ids as the new rail order when they differ from the current one. */
internal fun syncRailOrder(
    ids: List<String>,
    railOrder: List<String>,
    onRailOrder: (List<String>) -> Unit,
) {
    // List equality is order-sensitive, so a pure reorder still reports.
    if (ids != railOrder) onRailOrder(ids)
}
