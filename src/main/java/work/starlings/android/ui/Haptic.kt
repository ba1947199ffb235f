package work.starlings.android.ui

import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Haptic feedback kinds, each mapped to a `HapticFeedbackConstants` value and played
 * through `performHapticFeedback`.
 */
enum class Haptic {
    /** A tap. */
    TAP,

    /** A toggle changing state. */
    TOGGLE,

    /** A destructive action. */
    DESTRUCTIVE,

    /** A step between options. */
    STEP,

    /** Success. Maps to the CONFIRM pattern. */
    SUCCESS,

    /** Warning. Maps to the REJECT pattern. */
    WARNING,

    /** Failure. Maps to the REJECT pattern. */
    ERROR;

    /**
     * WARNING and ERROR share REJECT, so they feel identical. CONFIRM and REJECT are API 30
     * constants.
     */
    val feedback: Int
        get() =
            when (this) {
                TAP -> HapticFeedbackConstants.KEYBOARD_TAP
                TOGGLE -> HapticFeedbackConstants.VIRTUAL_KEY
                DESTRUCTIVE -> HapticFeedbackConstants.LONG_PRESS
                STEP -> HapticFeedbackConstants.CLOCK_TICK
                SUCCESS -> HapticFeedbackConstants.CONFIRM
                WARNING, ERROR -> HapticFeedbackConstants.REJECT
            }

    /** Fires this haptic on [view]. */
    fun play(view: View) {
        // The Boolean result is discarded, so a haptic the view or system declines fails silently.
        view.performHapticFeedback(feedback)
    }

    /**
     * whenSet differs from onChange only when new is null: a value cleared to null never fires.
     */
    companion object {
        /** Whether a value changed. Returns `true` whenever [old] != [new]. */
        fun <T> onChange(
            old: T,
            new: T,
        ): Boolean = old != new

        /**
         * Whether a value was just set. Returns `true` only when [new] is non-null AND
         * differs from [old].
         */
        fun <T> whenSet(
            old: T,
            new: T?,
        ): Boolean = new != null && old != new
    }
}
