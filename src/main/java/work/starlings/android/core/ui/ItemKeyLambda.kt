/*
 * Turns a list index into a key by passing the index and its record to key.
 */
package work.starlings.android.core.ui

import kotlinx.serialization.json.JsonObject

internal class ItemKeyLambda(
    private val key: (Int, JsonObject) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
