/*
 * Maps an index to its item's key through the given function.
 */
package work.starlings.android.workspace.calendar

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
