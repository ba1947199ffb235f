package work.starlings.android.workspace.calendar

import java.time.LocalDate

/** Picks a strip day when its cell is tapped. */
private class DayPickAction(
    private val onPick: (LocalDate) -> Unit,
    private val day: LocalDate,
) : () -> Unit {
    /**
     * Each cell holds its own day, so a tap reports that cell's date.
     */
    override fun invoke() {
        onPick(day)
    }
}
