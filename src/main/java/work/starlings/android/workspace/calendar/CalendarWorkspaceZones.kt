/*
 * Keeps the active workspace's time zone list in SharedPreferences as one comma-joined string;
 * refresh reads the workspace descriptor on the IO dispatcher, then overwrites or removes that
 * entry, and falls back to the stored list when the read fails or returns null.
 */
package work.starlings.android.workspace.calendar

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import work.starlings.android.StarlingsApp
import work.starlings.android.Workspaces

/**
 * The workspace-configured time zones, scoped per workspace and cached as the last known list.
 */
object CalendarWorkspaceZones {
    private fun key() = "meet.workspace.${Workspaces.active.webOrigin}.timeZones"

    /**
     * A stored entry with no zones splits to an empty list, not null.
     */
    fun cached(prefs: SharedPreferences): List<String>? =
        prefs.getString(key(), null)?.split(',')?.filter { it.isNotEmpty() }

    suspend fun refresh(context: Context, prefs: SharedPreferences): List<String>? {
        val app = context.applicationContext as? StarlingsApp ?: return cached(prefs)
        val descriptor = withContext(Dispatchers.IO) {
            runCatching { app.call.workspaceBackgrounds.readDescriptor() }.getOrNull()
        } ?: return cached(prefs)
        val zones = descriptor.defaults?.timeZones?.map { it.value }
        prefs.edit().apply {
            // A descriptor without zones clears the entry, so cached then returns null.
            if (zones == null) remove(key()) else putString(key(), zones.joinToString(","))
        }.apply()
        return zones
    }
}
