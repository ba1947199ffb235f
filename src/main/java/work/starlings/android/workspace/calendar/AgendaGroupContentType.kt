/*
 * Turns a list index into a content type by applying contentType to the group at that index.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.CalGroup

private class AgendaGroupContentType(
    private val contentType: (CalGroup) -> Any?,
    private val items: List<CalGroup>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
