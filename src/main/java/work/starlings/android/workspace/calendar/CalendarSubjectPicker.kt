/*
 * Shows which CRM subject a calendar event is filed under and lets the user file, refile or unfile
 * it. CalendarFilingSection reads the subject from the event and shows either the open and unfile
 * actions or a footer. A remembered flag opens CalendarSubjectPicker in a full-screen dialog. The
 * picker keeps a kind and a query as state, reruns store.searchSubjects through a LaunchedEffect
 * keyed on both, and lists the wire records it gets back. A tapped record is turned into a subject
 * by CalendarFiling.subject and passed to onPick, which closes the dialog before calling onFile;
 * unfiling calls onFile with null.
 */
package work.starlings.android.workspace.calendar

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import work.starlings.android.CalEvent
import work.starlings.android.R
import work.starlings.android.ui.ListActionRow
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SegmentedChoice
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.work.SubjectKindNames
import work.starlings.android.workspace.work.LocalKindNames
import work.starlings.contracts.CalendarEventSubject
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.KindNames

/// Per-kind singular label from the vault's words, falling back to the
/// partner label when the vault has none for the kind.
private fun kindLabel(context: Context, names: KindNames, kind: CrmSubjectKind): String {
    // The fallback is the same cal_partner string whatever kind was asked for, so any kinds the
    // vault has no words for get identical segment labels.
    return SubjectKindNames.singular(names, kind) ?: context.getString(R.string.cal_partner)
}

/// The filing row: current filing (or "Not filed") and a tap to change it;
/// when filed, open-in-work and unfile actions. `working` dims and disables
/// the row and the unfile action.
@Composable
fun CalendarFilingSection(
    store: CalendarStore,
    event: CalEvent,
    working: Boolean,
    onFile: (CalendarEventSubject?) -> Unit,
    onOpenWork: (String) -> Unit,
) {
    val s = Starlings.colors
    // This flag alone controls the dialog: the row tap sets it, and dismissing, closing or picking
    // clears it.
    var picking by remember { mutableStateOf(false) }
    // Read again on each recomposition, and both branches below test this same value, so a filed
    // event gets the action rows and an unfiled one gets the footer, never both.
    val subject = event.subject

    Column {
        ListSection(null) {
            // The tappable filing row, dimmed while working.
            Row(
                Modifier
                    .fillMaxWidth()
                    .alpha(if (working) 0.45f else 1f)
                    .clickable(
                        enabled = !working,
                        role = Role.Button,
                        onClick = { picking = true },
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(stringResource(R.string.cal_filed_under), style = StarlingsType.caption, color = s.secondary)
                    // With no subject the title falls back to the not-filed string, drawn in the
                    // secondary colour so it reads as a placeholder.
                    Text(
                        subject?.title ?: stringResource(R.string.cal_not_filed),
                        style = StarlingsType.subheadline,
                        color = if (subject == null) s.secondary else s.primary,
                    )
                }
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = s.secondary)
            }
            // The open row ignores working, unlike the unfile row, and hands onOpenWork whatever
            // path CalendarFiling.workPath builds for the subject.
            if (subject != null) {
                // A filed event can be opened in the Work battery or unfiled.
                ListActionRow(
                    stringResource(R.string.cal_open_subject, subject.title),
                    Icons.AutoMirrored.Outlined.ArrowForward,
                    { onOpenWork(CalendarFiling.workPath(subject)) },
                )
                // Unfiling goes through the same onFile callback the picker uses, so a null
                // argument is how callers tell unfile apart from a pick.
                ListActionRow(
                    stringResource(R.string.cal_unfile),
                    null,
                    { onFile(null) },
                    tint = s.danger,
                    enabled = !working,
                )
            }
        }
        if (subject == null) {
            // The footer names the project and lead kinds in the vault's own words.
            val k = LocalKindNames.current
            // Both labels pass through SubjectKindNames.mid and fill the footer format's two
            // arguments in project-then-lead order.
            val client = SubjectKindNames.mid(k.project.singular)
            val matter = SubjectKindNames.mid(k.lead.singular)
            ListFooter(stringResource(R.string.cal_filing_footer, client, matter))
        }
    }

    // The dialog sits outside the Column and exists only while picking is true. When it closes,
    // the picker's remembered state is dropped, so each opening starts again at PROJECT with an
    // empty query.
    if (picking) {
        // Full-screen dialog: usePlatformDefaultWidth off so the picker fills the screen.
        Dialog(
            onDismissRequest = { picking = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            CalendarSubjectPicker(
                store = store,
                onClose = { picking = false },
                onPick = { picked ->
                    picking = false
                    onFile(picked)
                },
            )
        }
    }
}

/// The full-screen search sheet: close, kind picker, search field, results.
/// After the first search, each search runs 250ms after the kind or query
/// last changed.
@Composable
fun CalendarSubjectPicker(
    store: CalendarStore,
    onClose: () -> Unit,
    onPick: (CalendarEventSubject) -> Unit,
) {
    val s = Starlings.colors
    val context = LocalContext.current
    val names = LocalKindNames.current

    // The selected segment is kinds.indexOf(kind), which is -1 if PROJECT is not in
    // CalendarFiling.kinds.
    var kind by remember { mutableStateOf(CrmSubjectKind.PROJECT) }
    var query by remember { mutableStateOf("") }
    // Results for the latest (kind, query): every key change cancels the prior
    // delay and fetch, so only the settled query searches.
    var results by remember { mutableStateOf(listOf<CrmSubjectWire>()) }
    // Starting true makes the first frame show skeleton rows rather than the empty-state text
    // before any search has returned.
    var loading by remember { mutableStateOf(true) }
    // The first run skips the delay so the initial list loads at once. After that, typing "a" then
    // "c" within 250ms cancels the "a" run while it waits, and only "ac" is searched.
    var firstPass by remember { mutableStateOf(true) }
    LaunchedEffect(kind, query) {
        if (!firstPass) delay(250) // 250ms debounce
        // This is set after the delay check and before the search, so a first run cancelled
        // mid-search still leaves later runs debounced.
        firstPass = false
        // Results are not cleared here, so the previous list stays visible while the new search
        // runs.
        loading = true
        // Trimming makes " acme " and "acme" search for the same text, although each added space
        // is still a new key and still triggers a search.
        results = store.searchSubjects(kind, query.trim())
        // This is reached only if the search returns normally; a cancelled run leaves loading true
        // until the next run finishes.
        loading = false
    }

    // imePadding keeps the field and the results above the on-screen keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(s.canvas)
            .padding(top = 8.dp)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header: close (leading) · "File under" (center).
        val closeLabel = stringResource(R.string.cal_close)
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // closeLabel is resolved outside the semantics block because stringResource is
            // composable and the block is not. clearAndSetSemantics then replaces the icon's
            // semantics with that label and the button role.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .size(36.dp)
                    .background(s.elevated, CircleShape)
                    .clickable(role = Role.Button, onClick = onClose)
                    .clearAndSetSemantics {
                        contentDescription = closeLabel
                        this.role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, null, Modifier.size(18.dp), tint = s.primary)
            }
            // Centred in the Box on its own, so the title stays in the middle whatever width the
            // close button takes at the start.
            Text(
                stringResource(R.string.cal_file_under),
                Modifier.align(Alignment.Center).padding(vertical = 8.dp),
                style = StarlingsType.headline, color = s.primary,
            )
        }

        // Labels and the selected index both come from CalendarFiling.kinds, so segment i always
        // stands for kinds[i], and onSelect maps the index back to that kind.
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Kind picker, labelled in the vault's own words.
            SegmentedChoice(
                options = CalendarFiling.kinds.map { kindLabel(context, names, it) },
                selected = CalendarFiling.kinds.indexOf(kind),
                onSelect = { kind = CalendarFiling.kinds[it] },
            )
            // Every keystroke changes query and so restarts the search effect.
            StarlingsField(query, { query = it }, stringResource(R.string.cal_search))
        }

        // Results; skeleton rows while a search runs with nothing to show yet.
        LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
            // All results go inside one item so they share a single ListSection. The rows are
            // therefore composed together rather than lazily.
            item {
                ListSection(null) {
                    // If CalendarFiling.subject returns null for a record, the tap does nothing
                    // and the picker stays open.
                    results.forEachIndexed { i, result ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable(role = Role.Button) { CalendarFiling.subject(result)?.let(onPick) }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(result.title, style = StarlingsType.body, color = s.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A subtitle line appears only when it is present and not empty.
                            result.subtitle?.takeIf { it.isNotEmpty() }?.let {
                                Text(it, style = StarlingsType.caption, color = s.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // Dividers go only between rows: three results give two dividers.
                        if (i < results.lastIndex) {
                            HorizontalDivider(
                                Modifier.padding(start = 16.dp),
                                thickness = 1.dp, color = s.border,
                            )
                        }
                    }
                    when {
                        // The skeleton shows only when a search is running with nothing listed.
                        // While a later search runs, the old results stay and no skeleton is
                        // added.
                        loading && results.isEmpty() -> repeat(3) { // skeleton placeholder rows
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // An empty Text with a sized, rounded background is drawn as a
                                // placeholder bar 60% of the row's width.
                                Text(
                                    "", Modifier.fillMaxWidth(0.6f).height(14.dp).background(s.field, RoundedCornerShape(StarlingsRadius.field)),
                                )
                            }
                        }
                        // The empty state picks its message by whether the current query is blank:
                        // a blank query gives cal_nothing_here and a typed one gives
                        // cal_nothing_in_core.
                        !loading && results.isEmpty() -> Text(
                            stringResource(
                                if (query.isBlank()) R.string.cal_nothing_here else R.string.cal_nothing_in_core,
                            ),
                            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            color = s.secondary, style = StarlingsType.footnote,
                        )
                        else -> Unit
                    }
                }
            }
        }
    }
}
