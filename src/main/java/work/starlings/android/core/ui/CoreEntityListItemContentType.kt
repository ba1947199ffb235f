package work.starlings.android.core.ui

import kotlinx.serialization.json.JsonObject

// LazyColumn content type: every item has the same (null) content type.
internal class CoreEntityListItemContentType(
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The result is discarded, but indexing still throws when i is outside items.
        items[i]
        return null
    }
}
