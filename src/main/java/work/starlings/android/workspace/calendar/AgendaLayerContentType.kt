/*
 * Turns a list index into a content type by applying contentType to the layer item there.
 */
package work.starlings.android.workspace.calendar

private class AgendaLayerContentType(
    private val contentType: (CalendarLayerItem) -> Any?,
    private val items: List<CalendarLayerItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
