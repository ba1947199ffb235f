/*
 * A generic adapter that applies key to the item at index i.
 */
package work.starlings.android.workspace.calendar

private class GridOtherKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
