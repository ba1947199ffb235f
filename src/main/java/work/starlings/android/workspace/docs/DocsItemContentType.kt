package work.starlings.android.workspace.docs

/**
 * The content-type counterpart of [DocsIndexedKey]: reads the item at the
 * index and gives every row the same `null` content type.
 */
class DocsItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is unused, but the read makes an out-of-range index throw, as in
        // DocsIndexedKey.
        items[index]
        return null
    }
}
