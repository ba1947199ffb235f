/*
 * Persists Work screen UI state in a private SharedPreferences file named "work": fold flags keyed
 * by block or section, and filter selections saved as wire strings. Each setter writes through
 * apply(), and getters turn unknown or missing stored values into defaults instead of failing.
 */
package work.starlings.android.workspace.work

import android.content.Context
import android.content.SharedPreferences
import work.starlings.android.MineFilter
import work.starlings.android.MineOriginFilter
import work.starlings.android.MineSectionFilter

/**
 * Local, device-scoped UI preferences for the Work screens:
 * per-section folds and the filter chips.
 */
class WorkPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("work", Context.MODE_PRIVATE)

    /**
     * A key never written reads false, so every block starts unfolded; the "fold.workOverview."
     * prefix keeps these keys apart from the "fold.myTasks." keys below.
     */
    fun folded(block: String): Boolean =
        prefs.getBoolean("fold.workOverview.$block", false)

    fun setFolded(block: String, folded: Boolean) {
        prefs.edit().putBoolean("fold.workOverview.$block", folded).apply()
    }

    /** Last-selected chip. An unknown saved value falls back to All on
     *  read. */
    var mineFilter: MineFilter
        get() = MineFilter(
            section = MineSectionFilter.entries.firstOrNull {
                // Section and origin are matched separately, so an unknown saved section resets
                // only the section and keeps a valid saved origin.
                it.wire == prefs.getString("mine.section", null)
            } ?: MineSectionFilter.ALL,
            origin = MineOriginFilter.entries.firstOrNull {
                it.wire == prefs.getString("mine.origin", null)
            } ?: MineOriginFilter.ALL,
        )
        set(value) {
            // Both keys go into one editor, so they are saved together.
            prefs.edit()
                .putString("mine.section", value.section.wire)
                .putString("mine.origin", value.origin.wire)
                .apply()
        }

    var inboxFilter: String
        get() {
            val saved = prefs.getString("inbox.filter", null)
            // Only values listed in WorkInbox.filterSources are returned; the setter stores any
            // string unchecked, so this read-side check is the only guard.
            return if (saved != null && saved in WorkInbox.filterSources) {
                saved
            } else {
                "all"
            }
        }
        set(value) {
            prefs.edit().putString("inbox.filter", value).apply()
        }

    var myTasksSection: MineSectionFilter
        get() =
            MineSectionFilter.entries.firstOrNull {
                it.wire == prefs.getString("myTasks.section", null)
            } ?: MineSectionFilter.ALL
        set(value) {
            prefs.edit().putString("myTasks.section", value.wire).apply()
        }

    fun myTasksFolded(section: String): Boolean =
        prefs.getBoolean("fold.myTasks.$section", false)

    fun setMyTasksFolded(section: String, folded: Boolean) {
        prefs.edit().putBoolean("fold.myTasks.$section", folded).apply()
    }
}
