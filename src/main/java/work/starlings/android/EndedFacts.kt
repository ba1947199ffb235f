package work.starlings.android

import kotlin.math.max
import kotlin.math.roundToLong

/** Pure facts of the meeting-ended surface: the duration statement. */
object EndedFacts {
    data class Duration(val minutes: Long, val seconds: Long)

    /** The "You were here for" duration, rounded to whole seconds and
     * clamped at zero. */
    fun duration(elapsedMs: Long): Duration {
        /**
         * Halves round up. For example, 59,500 ms gives 60 s, which is 1 min 0 s. A negative
         * elapsed time gives 0 min 0 s.
         */
        val total = max(0L, (elapsedMs / 1_000.0).roundToLong())
        return Duration(total / 60, total % 60)
    }
}
