/*
 * Maps an index to its item's content type through the given function.
 */
package work.starlings.android.workspace.calendar

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
