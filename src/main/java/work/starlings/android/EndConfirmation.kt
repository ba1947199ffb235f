package work.starlings.android

import kotlin.math.max

/** End-meeting confirmation facts for live meetings.
 *
 * Ending the meeting for everyone needs confirming only when it would
 * disconnect someone else; a solo leave stays immediate.
 *
 * Counts exclude the local participant. */
object EndConfirmation {
    /** Participants an end would disconnect, excluding ourselves, never
     * below zero. */
    fun others(participantCount: Int): Int = max(participantCount - 1, 0)

    /** Whether ending needs confirmation: leaving ends the meeting AND
     * there are others. */
    fun needed(exitEndsMeeting: Boolean, participantCount: Int): Boolean =
        exitEndsMeeting && participantCount > 1
}
