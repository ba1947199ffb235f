package work.starlings.android.workspace.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The settings tree's entry request: open latches the page to push, and the host drains it
 * exactly once when the navigation is live.
 */
class SettingsRequest {
    /** The page route to push onto settings, or null. */
    var page: String? by mutableStateOf(null)
        private set

    fun open(page: SettingsPages.Page) {
        this.page = page.id
    }

    /** Marks the request as applied. */
    internal fun taken() {
        page = null
    }
}
