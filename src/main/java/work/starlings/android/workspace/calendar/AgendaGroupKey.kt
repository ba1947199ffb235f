/*
 * Turns a list index into an item key by applying key to the group at that index.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.CalGroup

private class AgendaGroupKey(
    private val key: (CalGroup) -> Any,
    private val items: List<CalGroup>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
