package work.starlings.android.workspace.work

import work.starlings.contracts.StageChecklistItem

/**
 * Checklist completion is kept in a separate characteristics map keyed by item key.
 */
object StageChecklist {
    /**
     * A missing map, a missing key and false all read as unset.
     */
    fun isSet(key: String, characteristics: Map<String, Boolean>?): Boolean = characteristics?.get(key) == true

    fun count(items: List<StageChecklistItem>, characteristics: Map<String, Boolean>?): Int =
        items.count { isSet(it.key, characteristics) }

    /**
     * Copies the existing map and sets the key only when it belongs to one of the items.
     */
    fun merged(
        items: List<StageChecklistItem>,
        existing: Map<String, Boolean>?,
        key: String,
        value: Boolean,
    ): Map<String, Boolean> {
        val next = existing.orEmpty().toMutableMap()
        // Keys outside the item list are never added, though stray keys already in the map are
        // kept.
        if (items.any { it.key == key }) next[key] = value
        return next
    }
}
