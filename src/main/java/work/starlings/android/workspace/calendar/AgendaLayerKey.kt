/*
 * Turns a list index into an item key by applying key to the layer item there.
 */
package work.starlings.android.workspace.calendar

private class AgendaLayerKey(
    private val key: (CalendarLayerItem) -> Any,
    private val items: List<CalendarLayerItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
