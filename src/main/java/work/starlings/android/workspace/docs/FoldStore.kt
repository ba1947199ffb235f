package work.starlings.android.workspace.docs

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf

/**
 * The folds that survive being navigated away from, kept in plain
 * preferences.
 *
 * Reads are cached in compose state; writes use `apply()`, which keeps them
 * off the main thread.
 */
internal class FoldStore(
    context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("rail_folds", Context.MODE_PRIVATE)
    private val values = mutableStateMapOf<String, Boolean>()

    /** [key] persists as `true` once folded. */
    fun folded(key: String): Boolean = values.getOrPut(key) { prefs.getBoolean(key, false) }

    fun set(
        key: String,
        folded: Boolean,
    ) {
        // The cached state changes first, so readers recompose at once, while apply() persists the
        // value asynchronously.
        values[key] = folded
        prefs.edit().putBoolean(key, folded).apply()
    }
}
