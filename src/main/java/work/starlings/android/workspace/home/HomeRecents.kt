package work.starlings.android.workspace.home

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.content.edit
import kotlinx.serialization.builtins.ListSerializer
import work.starlings.android.Search
import work.starlings.android.SearchRow
import work.starlings.android.Workspaces
import work.starlings.contracts.SearchRowWire
import work.starlings.contracts.SearchRowWireKind
import work.starlings.contracts.wireJson

/**
 * The home screen's recents: one row per place, persisted per owner and per workspace in this
 * app's private preferences. The workspace is part of the key because rows are workspace-local.
 */
object HomeRecents {

    /** Bumped after every write to the stored recents. */
    val changes = mutableIntStateOf(0)

    private fun key(owner: String):
        String = "meet.search.recentRows.$owner@${Workspaces.active.webOrigin.trimEnd('/')}"

    fun load(context: Context, owner: String): List<SearchRow> {
        // An empty owner has no key of its own, so nothing is read or written for it.
        if (owner.isEmpty()) return emptyList()
        // A preferences failure or a missing key gives no rows rather than an error.
        val text =
            runCatching {
                context.getSharedPreferences("search_recents", Context.MODE_PRIVATE)
                    .getString(key(owner), null)
            }.getOrNull() ?: return emptyList()
        return decode(text)
    }

    /** The rows the home shows: at most eight of the stored recents, most recent first. */
    fun homeRows(context: Context, owner: String):
        List<SearchRow> = load(context, owner).take(8)

    fun remember(context: Context, owner: String, row: SearchRow) {
        if (owner.isEmpty()) return
        // The merge works on what is stored now, so rows remembered elsewhere since the last read
        // are kept.
        val merged = merge(load(context, owner), row)
        runCatching {
            context.getSharedPreferences("search_recents", Context.MODE_PRIVATE).edit {
                putString(key(owner), encode(merged))
            }
        }
        // The bump runs even when the write failed, because runCatching swallows the failure.
        changes.intValue++
    }

    /**
     * Drops the recent stored under [mergedId] and, when a survivor is given, remembers it.
     */
    fun replace(context: Context, owner: String, mergedId: String, survivor: SearchRow? = null) {
        if (owner.isEmpty()) return
        val current = load(context, owner)
        val trimmed = replaced(current, mergedId)
        // Storage is written and observers bumped only when a row was actually dropped.
        if (trimmed.size != current.size) {
            runCatching {
                context.getSharedPreferences("search_recents", Context.MODE_PRIVATE).edit {
                    putString(key(owner), encode(trimmed))
                }
            }
            changes.intValue++
        }
        // The survivor goes through the normal merge after the trim, so it takes the place that
        // Search.remember gives it.
        if (survivor != null) remember(context, owner, survivor)
    }

    /** The rows without the one whose id is [mergedId]. */
    fun replaced(current: List<SearchRow>, mergedId: String): List<SearchRow> =
        current.filterNot { it.id == mergedId }

    /**
     * Search.remember decides the order over row keys. Each key keeps at most one row. A new row
     * without an image keeps the image of the row it replaces, and keys without a row are dropped.
     */
    fun merge(current: List<SearchRow>, row: SearchRow): List<SearchRow> {
        val keys = Search.remember(current.map { it.key }, row)
        val byKey = current.associateBy { it.key }.toMutableMap()
        val existing = byKey[row.key]
        byKey[row.key] =
            if (row.image == null && existing?.image != null) row.copy(image = existing.image)
            else row
        return keys.mapNotNull { byKey[it] }
    }

    /** The wire shape the rows are stored in. */
    private val codec = ListSerializer(SearchRowWire.serializer())

    fun encode(rows: List<SearchRow>): String =
        wireJson.encodeToString(
            codec,
            rows.map {
                SearchRowWire(
                    kind = SearchRowWireKind(it.kind.wire),
                    id = it.id,
                    title = it.title,
                    subtitle = it.subtitle,
                    door = it.doorString,
                    image = it.image,
                )
            },
        )

    /** Unreadable storage decodes to no rows; rows that do not map back are skipped. */
    fun decode(text: String): List<SearchRow> =
        runCatching { wireJson.decodeFromString(codec, text) }.getOrDefault(emptyList())
            .mapNotNull { SearchRow.fromWire(it.kind.value, it.id, it.title, it.subtitle, it.door, it.image) }

    private const val PREFS = "search_recents"
}
