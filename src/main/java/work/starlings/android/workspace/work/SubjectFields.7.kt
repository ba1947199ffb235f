package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import work.starlings.android.EventPhase
import work.starlings.android.R
import work.starlings.android.WorkItems
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.contracts.CrmSubjectDetailWire

private fun readDetail(state: androidx.compose.runtime.MutableState<CrmSubjectDetailWire?>) = state.value
private fun readText(state: androidx.compose.runtime.MutableState<String?>) = state.value
private fun readFlag(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun writeFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCount(state: androidx.compose.runtime.MutableState<Int>) = state.value
private fun writeCount(state: androidx.compose.runtime.MutableState<Int>, value: Int) { state.value = value }

// Bumping the counter triggers a reload of the event detail.
@Composable private fun ColumnScope.RetryNotice(message: String, resources: Resources, retry: androidx.compose.runtime.MutableState<Int>) {
    WorkErrorNotice(message, resources.getString(R.string.work_retry)) { writeCount(retry, readCount(retry) + 1) }
}

@Composable private fun ColumnScope.EventDetails(
    mediaId: String, store: WorkStore, resources: Resources, ref: SubjectRef,
    place: String, kind: String, call: CrmSubjectDetailWire, signUpUrl: String,
    openLink: (String) -> Unit, summary: String, palette: StarlingsPalette,
) {
    if (mediaId.isNotEmpty()) EventImage(store, mediaId, resources.getString(R.string.work_event_image_for, ref.title))
    if (place.isNotEmpty()) WorkLabeledRow(resources.getString(R.string.role_host), place)
    if (kind.isNotEmpty()) {
        // An empty partner URL counts as absent, which leaves onClick null.
        val partnerUrl = call.partnerUrl?.takeIf { it.isNotEmpty() }
        LinkRow(resources.getString(R.string.work_partner), kind, onClick = partnerUrl?.let { url -> { openLink(url) } })
    }
    if (signUpUrl.isNotEmpty()) {
        LinkRow(
            resources.getString(R.string.work_event_sign_up), signUpUrl,
            onClick = { openLink(signUpUrl) },
            hint = resources.getString(R.string.work_event_open_sign_up, signUpUrl),
        )
    }
    if (summary.isNotEmpty()) Text(summary, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), color = palette.primary, style = StarlingsType.body)
    // Only an explicit false shows the note. A null value shows nothing.
    if (call.published == false) WorkNote(resources.getString(R.string.work_event_not_on_website))
}

// Joins phase, formatted date and place/location with " · ", skipping empty parts.
private fun eventStanding(r: Resources, detail: CrmSubjectDetailWire?): String {
    val date = detail?.eventDate
    // The phase depends on the current clock and the device time zone, so the same event date can
    // read differently on each call or device.
    val phase = WorkItems.eventPhase(date, System.currentTimeMillis(), ZoneId.systemDefault())
    val phraseRes = when (phase) {
        EventPhase.UPCOMING -> R.string.work_event_upcoming
        EventPhase.LIVE -> R.string.work_event_today
        EventPhase.PAST -> R.string.work_event_past
    }
    // LocalDate.parse accepts only yyyy-MM-dd, so take(10) keeps just the date part of a value
    // that also carries a time. A null or unparseable date shows the "no date yet" text instead of
    // failing.
    val day = date?.take(10)
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?.let { DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).format(it) }
        ?: r.getString(R.string.work_no_date_yet)
    // Place and location are trimmed and joined with ", " as one part, and blank parts are dropped
    // before joining with " · ". For example, with place "Hall" and location "  ", the result is
    // "<phrase> · <day> · Hall". If both are empty, the result is just "<phrase> · <day>".
    return listOf(r.getString(phraseRes), day, listOfNotNull(detail?.place, detail?.location).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", "))
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
}
