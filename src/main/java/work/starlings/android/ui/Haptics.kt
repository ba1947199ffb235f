package work.starlings.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/**
 * Remembers a [HapticPulse] that a [HapticPulseEffect] can play against the enclosing view.
 */
@Composable
fun rememberHapticPulse(): HapticPulse = remember { HapticPulse() }

/**
 * Plays pulse.kind once for each change of pulse.count seen while mounted. A null kind skips that
 * pulse but still marks it seen.
 */
@Composable
fun HapticPulseEffect(pulse: HapticPulse) {
    val view = LocalView.current
    // Reading the counter here is what makes the effect re-run on each pulse.
    val pulses = pulse.count
    // Keyed on the pulse: a newly mounted effect starts from the current count and does not
    // play for earlier pulses.
    val seen = remember(pulse) { intArrayOf(pulses) }
    LaunchedEffect(pulses) {
        if (pulses != seen[0]) pulse.kind?.play(view)
        seen[0] = pulses
    }
}

/**
 * Runs [choose] with the previous and current [trigger] when [Haptic.onChange] reports a change,
 * and plays the [Haptic] it returns. A null result plays nothing.
 */
@Composable
fun <T> HapticOnChange(trigger: T, choose: (previous: T, current: T) -> Haptic?) {
    val view = LocalView.current
    // A plain array, not state, so storing the previous value inside the effect triggers no
    // recomposition. On the first launch it equals trigger.
    val previous = remember { arrayOf<Any?>(trigger) }
    LaunchedEffect(trigger) {
        val before = previous[0]
        previous[0] = trigger
        if (Haptic.onChange(before, trigger)) {
            // previous only ever receives values of trigger, so it holds a T.
            @Suppress("UNCHECKED_CAST")
            choose(before as T, trigger)?.play(view)
        }
    }
}

/** [HapticOnChange] for a change worth exactly one buzz, whatever it was. */
@Composable
fun <T> HapticOnChange(kind: Haptic, trigger: T) {
    HapticOnChange(trigger) { _, _ -> kind }
}

/**
 * Plays [kind] when [Haptic.whenSet] holds for the previous and current [trigger].
 */
@Composable
fun <T> HapticWhenSet(kind: Haptic, trigger: T) {
    val view = LocalView.current
    val previous = remember { arrayOf<Any?>(trigger) }
    LaunchedEffect(trigger) {
        val before = previous[0]
        previous[0] = trigger
        if (Haptic.whenSet(before, trigger)) kind.play(view)
    }
}
