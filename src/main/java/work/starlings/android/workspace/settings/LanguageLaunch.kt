package work.starlings.android.workspace.settings

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList

import java.util.concurrent.CancellationException

import work.starlings.android.OwnerAccount
import work.starlings.android.api.SettingsRoutes
import work.starlings.contracts.InterfaceLanguage

/**
 * Applies the owner's stored interface language as the app's per-app locale: fetched once per
 * launch, and only pushed into the locale system when it really disagrees, since a locale change
 * restarts the activity. Only available from API 33.
 */
object LanguageLaunch {
    private var done = false

    /**
     * Whether the remote preference should be applied over the current per-app locale:
     * a value this app version does not know never touches what is applied, while a known
     * value (or none) only re-applies when it would actually change something.
     */
    fun needsApply(appliedTags: String, remote: InterfaceLanguage?): Boolean {
        if (remote == null || remote in LanguageChoice.drawn) {
            val resolved = LanguageChoice.fromTags(appliedTags)
            if (resolved != remote) return true
        }
        return false
    }

    /**
     * Allows the next [apply] call to run again, and clears any per-app locale that is set.
     */
    fun reset(context: Context) {
        done = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val manager = context.getSystemService(LocaleManager::class.java)
            if (manager != null && !manager.applicationLocales.isEmpty) {
                manager.applicationLocales = LocaleList.getEmptyLocaleList()
            }
        }
    }

    /**
     * Fetches the stored preference once (until the next [reset]) and applies it when it
     * differs from the current per-app locale; a failed fetch leaves everything as it is.
     */
    suspend fun apply(context: Context, account: OwnerAccount) {
        if (done || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val remote =
            try {
                account.client.call(SettingsRoutes.language).language
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return
            }
        done = true
        val manager = context.getSystemService(LocaleManager::class.java) ?: return
        val current = manager.applicationLocales.toLanguageTags()
        if (!needsApply(current, remote)) return
        val tag = LanguageChoice.tag(remote)
        manager.applicationLocales =
            if (tag.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
    }
}
