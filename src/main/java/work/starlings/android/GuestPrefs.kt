package work.starlings.android

import android.content.Context
import android.content.SharedPreferences

/**
 * The name and email the last guest entered, kept on the device to pre-fill
 * the form.
 */
internal class GuestPrefs(context: Context) {

    /**
     * Private to this app. save() uses apply, so reads see new values at once while the disk write
     * finishes later.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("guest", Context.MODE_PRIVATE)

    /** The saved name, or empty when none was saved. */
    val name: String get() = prefs.getString("name", null) ?: ""

    /** The saved email, or empty when none was saved. */
    val email: String get() = prefs.getString("email", null) ?: ""

    /** Stores both values normalised by [GuestEntry]. */
    fun save(name: String, email: String) =
        prefs.edit()
            .putString("name", GuestEntry.normalizedName(name))
            .putString("email", GuestEntry.normalizedEmail(email))
            .apply()
}
