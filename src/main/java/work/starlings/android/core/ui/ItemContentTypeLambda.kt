package work.starlings.android.core.ui

import kotlinx.serialization.json.JsonObject

internal class ItemContentTypeLambda(private val items: List<JsonObject>) : (Int) -> Any? {
    // Every record shares the default (null) content type.
    override fun invoke(i: Int): Any? {
        // Still throws for an index outside items, though unused.
        items[i]
        return null
    }
}
