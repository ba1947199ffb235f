package work.starlings.android

import android.content.Context

/** [WorkspacePrefs] kept in the app's shared preferences file [name]; writing null removes a key. */
class SharedWorkspacePrefs(context: Context, name: String = "workspaces") : WorkspacePrefs {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun set(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
