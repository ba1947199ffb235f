package work.starlings.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A single pending haptic: call [fire] from an event handler or a value-change
 * callback, and observe [kind] in a `LaunchedEffect` to play it:
 *
 * ```
 * LaunchedEffect(pulse.count) { pulse.kind?.play(view) }
 * ```
 *
 * [count] increments on every fire, so firing the same haptic twice still re-keys the
 * effect and plays both times.
 */
class HapticPulse {
    /** Increments on every fire. Re-key a `LaunchedEffect` on this to observe it. */
    var count: Int by mutableStateOf(0)
        /**
         * Only fire writes these, which keeps count and kind paired.
         */
        private set

    /** The most recently fired haptic, or null before any. */
    var kind: Haptic? by mutableStateOf(null)
        private set

    /** Fires [kind], bumping [count] so an observer re-keys even for a repeat fire. */
    fun fire(kind: Haptic) {
        // kind is written before count, so an effect re-keyed on count already reads the new kind.
        this.kind = kind
        count += 1
    }
}
