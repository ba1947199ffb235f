package work.starlings.android.workspace.home

/** the closest event, measured from now. */
internal sealed interface Countdown {
    /** not started yet. */
    data class Until(val span: Span) : Countdown

    /** underway. */
    data class EndsIn(val span: Span) : Countdown

    /** it has finished. */
    data object Ended : Countdown
}
