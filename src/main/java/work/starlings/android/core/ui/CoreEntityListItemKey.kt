package work.starlings.android.core.ui

import kotlinx.serialization.json.JsonObject

// LazyColumn item key: applies the key function to the index and its item.
internal class CoreEntityListItemKey(
    private val key: (Int, JsonObject) -> Any,
    private val items: List<JsonObject>,
) : (Int) -> Any {
    /**
     * i must index items; an out-of-range index throws from the list lookup.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
