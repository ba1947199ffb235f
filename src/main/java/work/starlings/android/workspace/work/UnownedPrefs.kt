package work.starlings.android.workspace.work

import android.content.Context
import android.content.SharedPreferences
import work.starlings.android.MineOriginFilter

/**
 * Two Mine controls with different meanings: [origin] is the default a newly opened Mine
 * starts from; [hidden] is this install's focus mask.
 */
class UnownedPrefs(context: Context) {
    /**
     * Both keys live in the app-private "work" file. Renaming the file or a key drops saved
     * choices, so reads fall back to the default origin and an empty mask.
     */
    private val prefs = context.getSharedPreferences("work", Context.MODE_PRIVATE)

    /** The default shown when Mine opens. */
    var origin: MineOriginFilter
        get() = MineOriginFilter.entries.firstOrNull {
            // A missing or unknown stored wire value reads as the default origin.
            it.wire == prefs.getString("unowned.origin", null)
        } ?: UnownedSubjects.defaultOrigin
        set(value) = prefs.edit().putString("unowned.origin", value.wire).apply()

    /** Subject keys, not visible labels, so two subjects called "Acme" cannot collide. */
    var hidden: Set<String>
        get() = prefs.getStringSet("unowned.hiddenSubjects", null).orEmpty().toSet()
        set(value) = prefs.edit().putStringSet("unowned.hiddenSubjects", value).apply()
}
