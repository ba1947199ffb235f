package work.starlings.android.workspace.calendar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One connect in flight at a time across own calendar and every account.
 */
class GoogleCalendarConnect internal constructor() {
    var busy by mutableStateOf<GoogleCalendarTarget?>(null)
        internal set
    internal var begin: (GoogleCalendarTarget) -> Unit = {}

    /**
     * Ignored, not queued, while busy holds any target, own or account.
     */
    fun start(target: GoogleCalendarTarget) {
        if (busy == null) begin(target)
    }
}
