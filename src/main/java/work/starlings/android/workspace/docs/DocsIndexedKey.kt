package work.starlings.android.workspace.docs

/**
 * Adapts a key function that reads `(index, item)` into an `(index) -> Any`
 * lookup over [items].
 */
class DocsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws here, before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
