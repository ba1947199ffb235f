/*
 * Keeps an update recommendation and a dismissal deadline in WorkspacePrefs and exposes them as
 * state flows. Callers pass header values from read into receive, and call dismiss when the prompt
 * is hidden. Both write prefs and then run refresh, which recomputes visibility from the stored
 * flag and deadline using the injected clock. The companion also checks update links and compares
 * dotted version numbers.
 */
package work.starlings.android

import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Tracks whether a recommended app update should be shown, with a one-day dismissal. */
class UpdateRecommendation(
    private val prefs: WorkspacePrefs,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val _visible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    /**
     * Seeded from the stored link, which is checked again so that an invalid stored value yields
     * null.
     */
    private val _updateUrl = MutableStateFlow(validUpdateUrl(prefs.get(URL_KEY)))
    val updateUrl: StateFlow<String?> = _updateUrl.asStateFlow()

    private val _dismissedUntil = MutableStateFlow<Long?>(null)
    val dismissedUntil: StateFlow<Long?> = _dismissedUntil.asStateFlow()

    init {
        refresh()
    }

    fun receive(recommended: Boolean, updateUrl: String?) {
        prefs.set(RECOMMENDED_KEY, if (recommended) "1" else null)
        // When not recommended, null is written for both the flag and the link, and the URL flow
        // is cleared.
        val valid = if (recommended) validUpdateUrl(updateUrl) else null
        prefs.set(URL_KEY, valid)
        _updateUrl.value = valid
        refresh()
    }

    fun dismiss() {
        // The deadline is stored as decimal epoch milliseconds, one day past the injected clock.
        prefs.set(DISMISSED_UNTIL_KEY, (now() + DISMISSAL_MS).toString())
        refresh()
    }

    fun refresh() {
        val stored = prefs.get(DISMISSED_UNTIL_KEY)?.toLongOrNull()
        val current = now()
        _visible.value = shouldShow(prefs.get(RECOMMENDED_KEY) == "1", stored, current)
        // A deadline at or before now is cleared. For example, a stored 1000 is cleared when now
        // is 1000. An unparsable stored value reads as null and so also counts as not dismissed.
        if (stored != null && stored <= current) {
            prefs.set(DISMISSED_UNTIL_KEY, null)
            _dismissedUntil.value = null
        } else {
            _dismissedUntil.value = stored
        }
    }

    companion object {
        const val UPGRADE_HEADER = "x-meet-upgrade"
        const val UPDATE_URL_HEADER = "x-meet-update-url"
        const val DISMISSAL_MS = 24L * 60 * 60 * 1_000
        private const val RECOMMENDED_KEY = "recommendedMeetUpgrade"
        private const val URL_KEY = "recommendedMeetUpgradeURL"
        private const val DISMISSED_UNTIL_KEY = "recommendedMeetUpgradeDismissedUntil"

        /**
         * Map lookup is by exact key, so header names must match these lowercase strings.
         */
        fun read(headers: Map<String, String>): Pair<Boolean, String?> =
            (headers[UPGRADE_HEADER] == "recommended") to headers[UPDATE_URL_HEADER]

        /**
         * Accepts only a trimmed https link that has a host and no user info. It returns the
         * trimmed text rather than HttpUrl's normalized form.
         */
        fun validUpdateUrl(raw: String?): String? {
            val value = raw?.trim()?.takeIf(String::isNotEmpty) ?: return null
            if (!value.startsWith("https://", ignoreCase = true)) return null
            val url = value.toHttpUrlOrNull() ?: return null
            return value.takeIf {
                url.host.isNotEmpty() && url.username.isEmpty() && url.password.isEmpty()
            }
        }

        fun shouldShow(recommended: Boolean, dismissedUntil: Long?, now: Long): Boolean =
            recommended && (dismissedUntil == null || dismissedUntil <= now)

        /**
         * Compares part by part and pads the shorter version with zeros. A floor of 1.2.1 against
         * 1.2 gives true, while 1.2.0 against 1.2 gives false. A null floor or an unparsable
         * version on either side gives false.
         */
        fun isBelow(floor: String?, installed: String = installedVersion): Boolean {
            val required = numeric(floor ?: return false) ?: return false
            val current = numeric(installed) ?: return false
            for (index in 0 until max(required.size, current.size)) {
                val requiredPart = required.getOrElse(index) { 0 }
                val currentPart = current.getOrElse(index) { 0 }
                if (requiredPart != currentPart) return requiredPart > currentPart
            }
            return false
        }

        /**
         * Drops everything from the first hyphen so that numeric can parse names like 1.4.2-debug.
         */
        val installedVersion: String
            get() = BuildConfig.VERSION_NAME.substringBefore('-')

        /**
         * Returns null if any part is empty, contains a non-digit, or overflows Long, so 1..2 and
         * 1.2a both fail.
         */
        private fun numeric(version: String): List<Long>? =
            version.split('.')
                .map { part -> part.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toLongOrNull() }
                .takeIf { parts -> parts.isNotEmpty() && parts.all { it != null } }
                ?.filterNotNull()
    }
}
