/*
 * Renders the heading for one day in the List view. Today's date uses the accent colour and every
 * other day the secondary colour. The text is marked as a semantic heading so accessibility
 * services can move between days.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/** The day heading above a day's rows in the List view. */
@Composable
fun DayDivider(day: LocalDate) {
    // LocalDate.now() reads the system default zone, not a zone passed in.
    Text(
        CalendarChrome.date(day, "EEEEMMMMd"),
        modifier = Modifier.padding(top = 8.dp).semantics { heading() },
        color = if (day == LocalDate.now()) Starlings.colors.accent else Starlings.colors.secondary,
        style = StarlingsType.subheadline,
    )
}
