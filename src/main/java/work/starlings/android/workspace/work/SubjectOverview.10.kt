package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import work.starlings.android.R
import work.starlings.android.StarlingsClock
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.KindNames
import work.starlings.contracts.Pipeline

/** Sheet body: the decision text and, when goals exist, which of them —if any— it closes. */
@Composable
private fun ColumnScope.decisionPickerSheet(
    activeGoals: List<Pair<String, String>>,
    r: Resources,
    text: MutableState<String>,
    closes: MutableState<String?>,
) {
    WorkSection {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            StarlingsField(
                decisionText(text),
                { setDecisionText(text, it) },
                r.getString(R.string.work_decision_prompt),
                singleLine = false,
                minLines = 6,
            )
        }
    }
    // With no active goals the picker is omitted, so the closed goal keeps whatever value it was
    // given.
    if (activeGoals.isNotEmpty()) {
        WorkSection {
            // The leading null entry lets the user say the decision closes no goal.
            MenuPicker(
                r.getString(R.string.work_goal),
                listOf(null to r.getString(R.string.work_none)) + activeGoals,
                decisionPicked(closes),
            ) { setDecisionPicked(closes, it) }
        }
    }
}

private fun decisionText(state: MutableState<String>): String = state.value

private fun decisionPicked(state: MutableState<String?>): String? = state.value

/** Hands the typed decision and the picked goal, if any, to the caller. */
private fun submitDecision(onSubmit: (String, String?) -> Unit, text: MutableState<String>, closes: MutableState<String?>) =
    onSubmit(decisionText(text), decisionPicked(closes))

/** The date shown for an event — the fetched detail wins over the passed date — and the event time. */
private fun eventWhen(r: android.content.res.Resources, detail: CrmSubjectDetailWire?, eventDate: String?): List<String> {
    // The fetched detail's date wins over the passed one. Only the first 10 characters are parsed,
    // so a full date-time string still yields its leading yyyy-MM-dd date. A value that fails to
    // parse shows the same "no date yet" text as a missing one.
    val date = (detail?.eventDate ?: eventDate)
        ?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        ?.let { DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).format(it) }
        ?: r.getString(R.string.work_no_date_yet)
    val rows = mutableListOf(date)
    detail?.startAt?.let { TaskDates.parse(it) }?.let { start ->
        val zone = detail.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
        // The raw timezone string is still appended when set, even if it failed to parse. When it
        // is null, the row is the time alone.
        rows += listOfNotNull(StarlingsClock.time(Instant.ofEpochMilli(start), zone), detail.timezone)
            .joinToString(" ")
    }
    return rows
}

/** Related projects and leads, each labelled with its pipeline status or, failing that, the kind's name. */
private fun relatedSubjects(
    r: android.content.res.Resources,
    detail: CrmSubjectDetailWire?,
    pipelines: List<Pipeline>,
    nouns: KindNames,
): List<Pair<SubjectRef, String>> {
    // With no detail or no related block, nothing is listed.
    val related = detail?.related ?: return emptyList()
    val untitledProject = r.getString(R.string.work_untitled_project, SubjectKindNames.mid(nouns.project.singular))
    val untitledLead = r.getString(R.string.work_untitled_lead, SubjectKindNames.mid(nouns.lead.singular))
    // Projects are always listed before leads.
    return related.projects.map { row ->
        val ref = SubjectRef(CrmSubjectKind.PROJECT, row.id, row.title?.takeIf { it.isNotEmpty() } ?: untitledProject)
        // A status with no pipeline label falls back to the kind's singular noun.
        ref to SubjectPipelines.label(pipelines, CrmSubjectKind.PROJECT, null, row.status).ifEmpty { nouns.project.singular }
    } + related.leads.map { row ->
        val ref = SubjectRef(CrmSubjectKind.LEAD, row.id, row.title?.takeIf { it.isNotEmpty() } ?: untitledLead)
        ref to SubjectPipelines.label(pipelines, CrmSubjectKind.LEAD, null, row.status).ifEmpty { nouns.lead.singular }
    }
}

// State setters used by the overview pane and the editor sheets.
private fun setStringList(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setPaneText(state: MutableState<String>, value: String) { state.value = value }
private fun setLicense(state: MutableState<CrmLicense?>, value: CrmLicense) { state.value = value }
private fun setGoal(state: MutableState<CrmGoal?>, value: CrmGoal?) { state.value = value }
private fun setSelectedPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }
private fun setHandOff(state: MutableState<HandOffRequest?>, value: HandOffRequest) { state.value = value }
private fun setGoalTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setGoalDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
private fun setGoalNote(state: MutableState<String>, value: String) { state.value = value }
private fun setDecisionText(state: MutableState<String>, value: String) { state.value = value }
private fun setDecisionPicked(state: MutableState<String?>, value: String?) { state.value = value }
