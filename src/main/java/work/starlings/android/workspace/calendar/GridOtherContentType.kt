/*
 * A generic adapter that applies contentType to the item at index i of any list.
 */
package work.starlings.android.workspace.calendar

private class GridOtherContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
