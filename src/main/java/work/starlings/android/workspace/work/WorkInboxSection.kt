/*
 * Draws the inbox area of the work workspace and the two sheets that answer decisions and
 * questions. InboxBlock reads the store's inbox response, narrows it by the search text and the
 * kind filter, and splits it into items to answer and items to file. Each item goes through
 * InboxRow, which chooses a row layout, a swipe action and an overflow menu by item kind, and
 * routes taps to the store or to InboxDoors. DecisionSheet collects an option and an optional note
 * and hands both to its caller. QuestionSheet keeps a QuestionDraft in Compose state, polls the
 * request while the screen is started, and resolves the request through the store's client,
 * calling questionResolved once the request is no longer open.
 */
package work.starlings.android.workspace.work

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.Upcoming
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.ui.WorkSwipeRow
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.contracts.AttentionOption
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.AttentionResolveInput
import work.starlings.contracts.AttentionResolveInputAction
import work.starlings.contracts.AttentionSelectionMode
import work.starlings.contracts.AttentionState
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.DecisionAskLinksItem
import work.starlings.contracts.DecisionAskOption
import work.starlings.contracts.InboxBookingChange
import work.starlings.contracts.InboxBookingItem
import work.starlings.contracts.InboxCardItem
import work.starlings.contracts.InboxCommentItem
import work.starlings.contracts.InboxCommercialItem
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInterestItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxQuestionItem
import work.starlings.contracts.InboxResponse
import work.starlings.contracts.InboxSalesItem
import work.starlings.contracts.InboxSubjectRef
import work.starlings.contracts.InboxSubmissionItem
import work.starlings.contracts.InboxTalkItem
import work.starlings.contracts.InboxTaskItem
import work.starlings.contracts.QuickNote

/**
 * Four seconds in milliseconds. It is internal, so other code in the module can read the same
 * value.
 */
internal const val QUESTION_POLL_MS = 4_000L

// Plural nouns for each inbox kind.
private val PARTIAL_NOUNS = mapOf(
    "decision" to "decisions",
    "question" to "questions",
    "card" to "agent work",
    "followup" to "follow-ups",
    "mention" to "mentions",
    "guest" to "guest messages",
    "task" to "proposed tasks",
    "note" to "notes",
    "sales" to "sales touches",
    "comment" to "comments",
    "booking" to "bookings",
    "invitation" to "calendar invitations",
    "forwarded" to "events from email",
    "interest" to "interest",
    "submission" to "form submissions",
    "commercial" to "offers and licenses",
)

/**
 * Draws up to two sections: the inbox itself, and a to-file section that holds quick notes and
 * filed work. Header counts use the lists before the kind filter, while rows use the filtered
 * lists. For example, with five answer items and a filter that matches two of them, the header
 * shows 5 and two rows are drawn. The caller owns the filter and fold flags and changes them
 * through onFilter, onFold and onFileFold.
 */
@Composable
fun InboxBlock(
    store: WorkStore,
    query: String,
    filter: String,
    onFilter: (String) -> Unit,
    folded: Boolean,
    onFold: () -> Unit,
    fileFolded: Boolean,
    onFileFold: () -> Unit,
    doors: InboxDoors,
    openDecision: (DecisionAsk) -> Unit,
    openQuestion: (AttentionRequest) -> Unit,
    onFileNote: (QuickNote) -> Unit,
) {
    // Plain Resources, for string lookups outside composable calls, such as the footer text and
    // the row details.
    val r = LocalContext.current.resources
    // The inbox can be null. Then searched becomes an empty list through orEmpty, so both sections
    // still draw their empty states and the footer is null.
    val stored = store.inbox
    // The search runs before the split, so both sections and the filter menu work from the same
    // searched list.
    val searched = stored?.let { WorkInbox.searched(it, query) }.orEmpty()
    // WorkInbox splits the searched items into those that need an answer and those to file. Both
    // lists keep their unfiltered form for the header counts and the section's visibility test.
    val answered = WorkInbox.answer(searched)
    val toFile = WorkInbox.toFile(searched)
    // The kind filter applies only to the rows drawn. It never applies to the counts computed from
    // answered and toFile.
    val shownAnswered = answered.filter { WorkInbox.matchesFilter(it, filter) }
    val shownToFile = toFile.filter { WorkInbox.matchesFilter(it, filter) }
    // Quick notes show only under the "all" and "note" filters.
    val shownNotes = shownNotes(store, query)
    // Notes are matched by search on their own, and are then hidden entirely under any kind filter
    // other than "all" and "note".
    val notesVisible = filter == "all" || filter == "note"
    val notes = if (notesVisible) shownNotes else emptyList()
    // One timestamp per composition, so every note row in the to-file section compares against the
    // same instant.
    val now = System.currentTimeMillis()
    // The trimmed query only decides which empty-state text appears. A query of spaces alone
    // counts as no search.
    val trimmedQuery = query.trim()
    // Built only when an inbox response exists. Otherwise the section has no footer.
    val footer = stored?.let { inboxFooter(r, it) }
    val foldedLabel = stringResource(R.string.work_folded)
    val openLabel = stringResource(R.string.work_open)

    // The two sections are stacked 18dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // The section header carries the fold title, the count and the kind filter.
        WorkSection(
            actions = {
                WorkFoldTitle(
                    stringResource(R.string.work_inbox), folded, foldedLabel,
                    openLabel, onFold,
                )
                Spacer(Modifier.weight(1f))
                if (answered.isNotEmpty()) {
                    // The count is hidden when nothing needs an answer, rather than showing 0.
                    Text(
                        answered.size.toString(),
                        style = StarlingsType.footnote,
                        color = Starlings.colors.secondary,
                    )
                }
                InboxFilterMenu(filter, searched, onFilter)
            },
            footer = footer,
        ) {
            // Rows come from the filtered answer list. The notes are passed only so the
            // empty-state text can tell "nothing needs you" from "nothing matches".
            InboxErrorsItemsNotes(folded, store, shownAnswered, notes, trimmedQuery, r, doors, openDecision, openQuestion)
        }
        // Quick notes and the work to file share one section.
        if (toFile.isNotEmpty() || shownNotes.isNotEmpty()) {
            // Visibility depends on the unfiltered lists. With filter "card" and two booking items
            // to file, the section still appears with count 2 and a "nothing matches" note.
            WorkSection(
                actions = {
                    WorkFoldTitle(
                        stringResource(R.string.work_to_file), fileFolded, foldedLabel,
                        openLabel, onFileFold,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        (shownNotes.size + toFile.size).toString(),
                        style = StarlingsType.footnote,
                        color = Starlings.colors.secondary,
                    )
                },
            ) {
                // Receives the notes only when the filter allows them, and the to-file items after
                // the kind filter.
                InboxNotesThenItems(fileFolded, notes, shownToFile, store, now, onFileNote, doors, openDecision, openQuestion)
            }
        }
    }
}

/** The quick notes matching [query], pins first, as [WorkStore.getQuickNotes] orders them. */
private fun shownNotes(store: WorkStore, query: String): List<QuickNote> =
    store.getQuickNotes().filter { query.isBlank() || it.body.contains(query.trim(), ignoreCase = true) }

/** Section body for the inbox: the load error with a retry, the item rows, and an empty note. */
@Composable
private fun ColumnScope.InboxErrorsItemsNotes(
    collapsed: Boolean,
    store: WorkStore,
    items: List<InboxItem>,
    notes: List<QuickNote>,
    search: String,
    resources: Resources,
    doors: InboxDoors,
    onAnswer: (DecisionAsk) -> Unit,
    onConfirm: (AttentionRequest) -> Unit,
) {
    // A collapsed section draws nothing at all, including the error notice and the empty note.
    if (!collapsed) {
        // The retry action calls the store's questionResolved. No other reload is started from
        // here.
        store.inboxError?.let {
            WorkErrorNotice(it, resources.getString(R.string.work_retry), { store.questionResolved() })
        }
        // Dividers go only between rows, never before the first one.
        items.forEachIndexed { index, item ->
            if (index > 0) WorkDivider()
            InboxRow(store, item, doors, onAnswer, onConfirm)
        }
        // The empty note is left out while an error is shown. "Nothing needs you" is used only
        // when there are no notes and no search. For example, searching "plan" with no hits gives
        // "nothing matches".
        if (items.isEmpty() && store.inboxError == null) {
            WorkNote(
                stringResource(
                    if (notes.isEmpty() && search.isEmpty()) R.string.work_nothing_needs_you else R.string.work_nothing_matches
                )
            )
        }
    }
}

/** Section body listing quick notes first, then the inbox items, with a divider between every row. */
@Composable
private fun ColumnScope.InboxNotesThenItems(
    collapsed: Boolean,
    notes: List<QuickNote>,
    items: List<InboxItem>,
    store: WorkStore,
    now: Long,
    onSelectNote: (QuickNote) -> Unit,
    doors: InboxDoors,
    onAnswer: (DecisionAsk) -> Unit,
    onConfirm: (AttentionRequest) -> Unit,
) {
    // Collapsing hides both notes and items together.
    if (!collapsed) {
        // Each note row gets the shared now, which comes from InboxBlock's single clock read.
        notes.forEachIndexed { index, note ->
            if (index > 0) WorkDivider()
            QuickNoteRow(store, note, now, onSelectNote)
        }
        // Items follow the notes in one list, so the first item needs a divider whenever any note
        // precedes it.
        items.forEachIndexed { index, item ->
            // The first item also gets a divider when notes sit above it.
            if (index > 0 || notes.isNotEmpty()) WorkDivider()
            InboxRow(store, item, doors, onAnswer, onConfirm)
        }
        // The empty note appears only when both lists are empty. Unlike the inbox section, it
        // never says "nothing needs you".
        if (notes.isEmpty() && items.isEmpty()) {
            WorkNote(stringResource(R.string.work_nothing_matches))
        }
    }
}

/** Footer text naming the sources that answered only partly, and whether comments were capped; null when there is nothing to say. */
private fun inboxFooter(r: Resources, response: InboxResponse): String? {
    // Collects up to two lines, one for partial sources and one for capped comments, and joins
    // them with a newline.
    val lines = buildList {
        // Each partial source becomes a readable noun, and all of them go into one comma-separated
        // message.
        if (response.partial.isNotEmpty()) {
            val nouns = response.partial.map { source ->
                val key = source.value
                // Keys missing from PARTIAL_NOUNS show as the raw key.
                var noun = PARTIAL_NOUNS[key] ?: key
                // A null taskPartial is treated as an empty list.
                val taskPartial = response.taskPartial ?: emptyList()
                // Only the task source lists its places. At most three names are shown, plus a
                // remainder: for taskPartial A, B, C, D and E this gives "proposed tasks on A, B,
                // C and 2 more".
                if (key == "task" && taskPartial.isNotEmpty()) {
                    noun = noun + " on " + taskPartial.take(3).joinToString(", ") +
                        (if (taskPartial.size > 3) " and " + (taskPartial.size - 3) + " more" else "")
                }
                noun
            }
            // The joined nouns fill the placeholder of the partial-results string.
            add(r.getString(R.string.work_inbox_partial, nouns.joinToString(", ")))
        }
        // Only a cap on the "comment" source adds the capped line. Caps on other sources say
        // nothing.
        if ((response.capped ?: emptyList()).any { it.value == "comment" }) {
            add(r.getString(R.string.work_inbox_capped))
        }
    }
    // Returns null rather than an empty string, so the caller's section gets no footer.
    return lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
}

/** Display title for an inbox source key; unknown keys are returned as they are. */
fun inboxSourceTitle(r: Resources, source: String): String = when (source) {
    "submission" -> r.getString(R.string.work_source_submission)
    "question" -> r.getString(R.string.work_source_question)
    "all" -> r.getString(R.string.work_all_items)
    "card" -> r.getString(R.string.work_source_card)
    "note" -> r.getString(R.string.work_source_note)
    "task" -> r.getString(R.string.work_source_task)
    "booking" -> r.getString(R.string.work_source_booking)
    "guest" -> r.getString(R.string.work_source_guest)
    "sales" -> r.getString(R.string.work_source_sales)
    "followup" -> r.getString(R.string.work_source_followup)
    "decision" -> r.getString(R.string.work_source_decision)
    "interest" -> r.getString(R.string.work_source_interest)
    "commercial" -> r.getString(R.string.work_source_commercial)
    "mention" -> r.getString(R.string.work_source_mention)
    "comment" -> r.getString(R.string.work_source_comment)
    "invitation" -> r.getString(R.string.work_source_invitation)
    "forwarded" -> r.getString(R.string.work_source_forwarded)
    else -> source
}

// Filter icon button with a dropdown of the inbox sources present in the items.
@Composable
private fun InboxFilterMenu(
    filter: String,
    items: List<InboxItem>,
    onFilter: (String) -> Unit,
) {
    // Resources are read once here and used in the non-composable title lookups inside the menu.
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    // Open or closed state of the dropdown, kept across recompositions of this menu.
    var expanded by remember { mutableStateOf(false) }
    // The set of filter keys actually present in the searched items. It drives which choices
    // appear.
    val sources = items.map(WorkInbox::filterSource).toSet()
    // "all" always comes first. The other choices follow WorkInbox.filterSources order, skipping
    // "note". A source is kept when it has items or is the active filter, so the current choice
    // stays listed even after a search removes its items.
    val choices =
        buildList {
            add("all")
            addAll(
                WorkInbox.filterSources.filter { source ->
                    source != "note" && (source in sources || source == filter)
                },
            )
        }

    // The Box anchors the dropdown to the icon button.
    Box {
        // The accent tint marks that a filter other than "all" is active.
        WorkIconButton(
            icon = Icons.Filled.FilterList,
            label = stringResource(R.string.work_filter_inbox),
            onClick = { expanded = true },
            tint = if (filter == "all") colors.secondary else colors.accent,
        )
        // Tapping outside closes the menu without changing the filter.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = RoundedCornerShape(14.dp),
            containerColor = colors.elevated,
        ) {
            // Picking a choice reports it and closes the menu. The selected flag marks the active
            // one.
            choices.forEach { source ->
                MenuChoice(
                    label = inboxSourceTitle(resources, source),
                    selected = source == filter,
                    onClick = {
                        onFilter(source)
                        expanded = false
                    },
                )
            }
            // A reset entry appears only while a filter is active. It sets the filter back to
            // "all".
            if (filter != "all") {
                HorizontalDivider(color = colors.border)
                DropdownMenuItem(
                    text = { Text(resources.getString(R.string.work_reset), color = colors.primary, style = StarlingsType.body) },
                    onClick = {
                        onFilter("all")
                        expanded = false
                    },
                )
            }
        }
    }
}

// Draws one inbox row for each kind of inbox item, with its swipe action and its action menu.
@Composable
private fun InboxRow(
    store: WorkStore,
    item: InboxItem,
    doors: InboxDoors,
    openDecision: (DecisionAsk) -> Unit,
    openQuestion: (AttentionRequest) -> Unit,
) {
    // Plain Resources for the string lookups in each branch.
    val resources = LocalContext.current.resources
    // The navigator can be null. Every navigator?.open below then does nothing.
    val navigator = LocalWorkspaceNavigator.current
    // Clock read once per row, used by the invitation, forwarded and booking detail lines.
    val now = System.currentTimeMillis()
    // Each branch builds its own detail text and actions, then picks a row shape. Some kinds get a
    // swipe and a menu, some only a menu, and some a plain row.
    when (item) {
        is InboxDecisionItem -> {
            // Decision rows offer every option as a menu action, plus an action that opens the
            // full sheet.
            val ask = item.ask
            // The detail line is status, asker, recommendation and default date, joined with dots.
            val detail = decisionDetail(resources, ask)
            // Null when the ask has no recommendation. Swiped then gets a null title and draws no
            // swipe.
            val recommended = DecisionLines.recommended(ask)
            // One action per option answers immediately with no note. The extra open action hands
            // the ask to openDecision.
            val actions =
                ask.options.map { option ->
                    WorkRowAction(
                        title = option.label,
                        run = { answerDecisionOption(store, item, option) },
                    )
                } + WorkRowAction(
                    title = resources.getString(R.string.work_open_action),
                    run = { openDecision(ask) },
                )
            // Swiping answers with the recommended option. With no recommendation, the row has no
            // swipe at all.
            Swiped(
                title = recommended?.let { resources.getString(R.string.work_recommended) },
                icon = Icons.Filled.Check,
                run = { answerChosenDecisionOption(recommended, store, item) },
            ) {
                // The inner decisionAskSection receives the same actions and wraps the row in its
                // own Menu call.
                Menu(actions) { onDismiss ->
                    decisionAskSection(actions, ask, resources, detail, openDecision)
                }
            }
        }

        is InboxQuestionItem -> {
            // Question rows have no swipe. Their only menu action opens the question sheet.
            val request = item.request
            // The detail line is the question label, the asker and the topic.
            val detail = questionDetail(resources, request)
            Menu(listOf(WorkRowAction(
                title = resources.getString(R.string.work_open_action),
                run = { openQuestion(request) },
            ))) { onDismiss ->
                questionRow(request, resources, detail, openQuestion, onDismiss)
            }
        }

        is InboxTaskItem -> {
            // The subject reference can be null. A tap then opens the task itself instead of its
            // subject.
            val ref = WorkInbox.subject(item.subject)
            // Accept and decline both go to the store's decideProposal, with true or false.
            val accept = WorkRowAction(resources.getString(R.string.work_accept), run = { acceptProposal(store, item) })
            val decline = WorkRowAction(
                resources.getString(R.string.work_decline),
                destructive = true,
                run = { rejectProposal(store, item) },
            )
            // Swiping accepts the proposal. Declining is only in the menu, where it is marked
            // destructive.
            Swiped(accept.title, Icons.Filled.Check, accept.run) {
                Menu(listOf(accept, decline)) { onDismiss ->
                WorkSidebarRow(
                    icon = Icons.Filled.Check,
                    title = item.task.title,
                    detail = resources.getString(
                        R.string.work_inbox_proposed,
                        item.subject.title,
                    ),
                    onOpen = {
                        if (ref != null) doors.openSubject(ref) else doors.openTask(item.task, null)
                    },
                    prominent = true,
                    onDismiss = onDismiss,
                )
            } }
        }

        is InboxInvitationItem -> {
            // The item's calendar event. It supplies the title, start time and reference below.
            val organizer = item.event
            // Untitled events fall back to a generic invitation title.
            val title =
                organizer.title.ifEmpty { resources.getString(R.string.work_calendar_invitation) }
            val detail = invitationDetail(resources, item, now)
            // Upcoming.parse yields epoch milliseconds, or null when the start cannot be parsed.
            val start = Upcoming.parse(organizer.start)
            // The day is taken in the device's time zone. With no parsed start, the link carries
            // no day parameter.
            val day =
                start?.let {
                    Instant.ofEpochMilli(it)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()
                }
            // Builds "/calendar/event/" plus the encoded event reference, and appends "?day=" with
            // the ISO local date when one is known.
            val openEvent = {
                val eventPath = "/calendar/event/${WorkRoute.encode(WorkInbox.eventReference(organizer))}"
                val path = eventPath + if (day != null) "?day=$day" else ""
                inboxRowCalendar(navigator, path)
            }
            // Accept, maybe and decline map to the ACCEPTED, TENTATIVE and DECLINED replies.
            val accept = WorkRowAction(resources.getString(R.string.work_accept), run = { acceptInvitation(store, item) })
            val maybe = WorkRowAction(resources.getString(R.string.work_maybe), run = { tentativeInvitation(store, item) })
            val decline = WorkRowAction(
                resources.getString(R.string.work_decline),
                destructive = true,
                run = { declineInvitation(store, item) },
            )
            // Swiping accepts. Maybe and decline are only in the menu.
            Swiped(accept.title, Icons.Filled.Check, accept.run) {
                Menu(listOf(accept, maybe, decline)) { onDismiss ->
                    eventRow(resources, title, detail, openEvent, onDismiss)
                }
            }
        }

        is InboxForwardedItem -> {
            // The event parsed from a forwarded e-mail.
            val organizer = item.event
            // Adding puts the event on the calendar through the store. Discarding drops it.
            val add =
                WorkRowAction(resources.getString(R.string.work_add_to_calendar), run = { addForwardedItem(store, item) })
            val discard = WorkRowAction(
                resources.getString(R.string.work_discard),
                destructive = true,
                run = { discardForwardedItem(store, item) },
            )
            // The swipe uses the shorter "add" label but runs the same action as the menu's add
            // entry.
            Swiped(
                title = resources.getString(R.string.work_add),
                icon = Icons.Filled.EventAvailable,
                run = add.run,
            ) {
                // The row's onOpen and onDismiss both get the callback that Menu hands in, which
                // by Menu's contract opens the overflow menu. A tap therefore shows add and
                // discard.
                Menu(listOf(add, discard)) { onDismiss ->
                    WorkSidebarRow(
                        icon = Icons.Filled.MarkEmailUnread,
                        title = organizer.title,
                        detail = forwardedDetail(resources, item, now),
                        onOpen = onDismiss,
                        onDismiss = onDismiss,
                    )
                }
            }
        }

        is InboxCardItem -> {
            // The title comes from the task, then the issue. With neither it is empty.
            val title = item.task?.title ?: item.issue?.title ?: ""
            // Blocked cards and cards ready for review get different wording. Both name the agent
            // and the subject.
            val detail = resources
                .getString(
                    if (WorkInbox.isBlocked(item)) R.string.work_inbox_blocked else R.string.work_inbox_review,
                    item.agent.name,
                    item.subject.title,
                )
            val issue = item.issue
            // Card rows have no swipe and no menu. A tap only navigates.
            WorkSidebarRow(
                icon = if (WorkInbox.isBlocked(item)) Icons.Filled.Warning else Icons.Filled.CheckCircle,
                title = title,
                detail = detail,
                onOpen = {
                    if (issue != null) {
                        // An attached issue wins over the subject and opens by owner, repo and
                        // number.
                        doors.openIssue(issue.owner, issue.repo, issue.number, issue.url)
                    } else {
                        // Without an issue, the card's subject is opened.
                        doors.openSubject(WorkInbox.subject(item.subject))
                    }
                },
                prominent = true,
            )
        }

        is InboxFollowUpItem -> {
            // Follow-ups get open and dismiss in a menu, with no swipe.
            val followUp = item
            // Recipient names are joined with commas into the detail string.
            val people = followUp.recipients.joinToString(", ") { it.name }
            val detail =
                resources.getString(R.string.work_inbox_followup, people, followUp.subject.title)
            val open =
                WorkRowAction(resources.getString(R.string.work_open_action), run = { doors.openFollowUp(followUp) })
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { dismissFollowUpItem(store, followUp) },
            )
            // The row inside opens the follow-up on tap. Its menu callback shows open and dismiss.
            Menu(listOf(open, dismiss)) { onDismiss ->
                followUpRow(followUp, detail, doors, onDismiss)
            }
        }

        is InboxTalkItem -> {
            // Team thread mentions draw a plain row that is always marked unread.
            val mention = item
            val thread = mention.thread
            // An untitled thread shows the unread label as its title.
            val title = thread.title ?: resources.getString(R.string.work_unread)
            // The "mentions you" prefix is joined directly to the preview, or to the unread label
            // when there is no preview.
            val body = resources.getString(R.string.work_mentions_you) + (
                thread.lastMessagePreview ?: resources.getString(R.string.work_unread)
                )
            // The thread id is encoded into the team surface path.
            WorkSidebarRow(
                icon = Icons.Filled.ChatBubble,
                title = title,
                detail = body,
                onOpen = { navigator?.open(MemberSurface.TEAM, "/team/thread/${WorkRoute.encode(thread.id)}") },
                unread = true,
            )
        }

        is InboxCommentItem -> {
            // The author's display name is preferred, then the raw author value.
            val actor = item.latest.authorName ?: item.latest.author
            // Comments with no subject are labeled with the docs label.
            val where = item.subject?.title ?: resources.getString(R.string.work_docs)
            // For example: the comment string filled with the place, then " · ", the author, ": "
            // and the raw Markdown body of the latest comment.
            val detail = resources.getString(R.string.work_inbox_comment, where) +
                " · " + actor + ": " + item.latest.bodyMd
            // A tap opens the document on the docs surface. There is no swipe and no menu.
            WorkSidebarRow(
                icon = Icons.Filled.ChatBubbleOutline,
                title = item.document.title,
                detail = detail,
                onOpen = {
                    navigator?.open(MemberSurface.DOCS, "/docs/document/${WorkRoute.encode(item.document.id)}")
                },
                prominent = true,
            )
        }

        is InboxBookingItem -> {
            // Booking changes can only be dismissed. A tap opens the booked event when one is
            // linked.
            val booking = item
            // May be null. bookingRow then falls back to the menu callback instead of opening the
            // calendar.
            val event = WorkInbox.bookingEventReference(booking)
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { dismissBookingItem(store, booking) },
            )
            // Describes a cancel, reschedule or new booking, with times and the guest's
            // organization.
            val detail = bookingDetail(resources, booking, now)
            // The danger swipe dismisses the booking by its key.
            Swiped(dismiss.title, Icons.Filled.Close, dismiss.run, danger = true) {
                Menu(listOf(dismiss)) { onDismiss ->
                    bookingRow(booking, event, resources, detail, navigator, onDismiss)
                }
            }
        }

        is InboxCommercialItem -> {
            // Commercial items are offers and licenses that are close to a due date.
            val artifact = item
            // Today's date decides which commercial line applies in commercialTitle.
            val today = LocalDate.now()
            // The title says whether an offer expires, a license renews, or a renewal has passed.
            val displayTitle = commercialTitle(resources, artifact, today)
            val detail = commercialDetail(resources, artifact)
            // The subject that a tap opens, derived from the artifact.
            val ref = WorkInbox.commercialSubject(artifact)
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { dismissCommercialItem(store, artifact) },
            )
            // commercialRow supplies its own Menu, so no Menu wrapper is needed here.
            Swiped(dismiss.title, Icons.Filled.Close, dismiss.run, danger = true) {
                commercialRow(resources, store, artifact, ref, doors, displayTitle, detail)
            }
        }

        is InboxSalesItem -> {
            // The touch's source key is mapped to a readable type label, which also feeds the
            // title.
            val typeLabel = touchSourceTitle(resources, SalesTouch.sourceKey(item.touch))
            val displayTitle = SalesTouch.displayTitle(item.touch, typeLabel)
            // With an organization this gives "contact · organization". Otherwise it is the
            // contact name alone.
            val who = item.touch.organization?.let { "${item.touch.contact.name} · ${it.name}" }
                ?: item.touch.contact.name
            // Null when occurredAt cannot be parsed, and listOfNotNull below then drops it.
            val time = TaskDates.parse(item.touch.occurredAt)?.let { WorkFormat.dateTime(it) }
            // The parts are type, who and time, joined with dots and skipping missing ones.
            val detail = listOfNotNull(typeLabel, who, time).joinToString(" · ")
            // The workspace's singular lead noun with an article, used in the start-lead labels.
            val type = SubjectKindNames.withArticle(store.kindNames.lead.singular)
            // Starting a lead hands the whole sales item to the doors.
            val start = WorkRowAction(
                resources.getString(R.string.work_start_lead, type),
                run = { doors.startLead(item) },
            )
            // Dismissing goes to the store's dismissTouch rather than the key-based dismiss.
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { store.dismissTouch(item) },
            )
            // Swiping dismisses. The menu offers both starting a lead and dismissing.
            Swiped(dismiss.title, Icons.Filled.Close, dismiss.run, danger = true) {
                Menu(listOf(start, dismiss)) { onDismiss ->
                    inboxRowLeadSidebar(resources, detail, displayTitle, type, doors, item, onDismiss)
                }
            }
        }

        is InboxInterestItem,
        is InboxSubmissionItem,
        -> {
            // A missing key becomes an empty string, which is still passed to store.dismiss.
            val dismissKey = WorkInbox.key(item) ?: ""
            // Each val is assigned exactly once in the when below.
            val actorName: String
            val detail: String
            val ref: InboxSubjectRef?
            when (item) {
                is InboxInterestItem -> {
                    // Interest rows are titled by company. The detail is the label, name, team
                    // size and deployment, with empty parts dropped.
                    actorName = item.submission.company
                    detail = listOf(
                        resources.getString(R.string.work_interest),
                        item.submission.name,
                        item.submission.teamSize,
                        item.submission.deployment,
                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                    // The linked lead, if any. A tap opens it.
                    ref = item.submission.lead
                }

                is InboxSubmissionItem -> {
                    // Submissions use the organization, or the submitter's name when the
                    // organization is empty.
                    actorName = item.submission.organization.ifEmpty { item.submission.name }
                    // The detail is title, name and summary. Empty strings are filtered out before
                    // joining.
                    detail = listOf(
                        item.submission.title,
                        item.submission.name,
                        item.submission.summary,
                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                    ref = item.submission.lead
                }

                else -> {
                    actorName = ""
                    detail = ""
                    ref = null
                }
            }
            // Dismissal uses the computed key for both kinds.
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { store.dismiss(dismissKey) },
            )
            // The danger swipe and the single menu entry both dismiss.
            Swiped(dismiss.title, Icons.Filled.Close, dismiss.run, danger = true) {
                Menu(listOf(dismiss)) { onDismiss ->
                    businessRow(actorName, detail, ref, doors, onDismiss)
                }
            }
        }

        // Other kinds of inbox item draw no row.
        else -> {}
    }
}

/// Opens [link] on the calendar surface, if there is a navigator.
private fun inboxRowCalendar(navigator: WorkspaceNavigator?, link: String) {
    // No navigator means the tap is ignored.
    navigator?.open(MemberSurface.CALENDAR, link)
}

/// Answers a decision item with the chosen option.
private fun answerDecisionOption(store: WorkStore, item: InboxItem, option: DecisionAskOption) {
    // The cast requires an InboxDecisionItem. Any other kind throws ClassCastException. No note is
    // sent.
    store.answerDecision(item as InboxDecisionItem, option, null)
}

/// Answers a decision item only when an option was chosen.
private fun answerChosenDecisionOption(option: DecisionAskOption?, store: WorkStore, item: InboxItem) {
    // Nothing happens without a chosen option. Answering carries no note.
    if (option != null) {
        store.answerDecision(item as InboxDecisionItem, option, null)
    }
}

/// A decision row inside its action menu; tapping the row hands the ask
/// to [onAnswer].
@Composable
private fun decisionAskSection(
    actions: List<WorkRowAction>,
    ask: DecisionAsk,
    resources: Resources,
    focusTaskId: String?,
    onAnswer: (DecisionAsk) -> Unit,
) {
    // The menu callback becomes the row's onClick, and the primary tap hands the ask to onAnswer.
    Menu(actions) { onClick -> decisionAskRow(ask, resources, focusTaskId, onAnswer, onClick) }
}

/**
 * The focusTaskId parameter shows as the row's context text. The decision caller passes the detail
 * line there.
 */
@Composable
private fun decisionAskRow(
    ask: DecisionAsk,
    resources: Resources,
    focusTaskId: String?,
    onAnswer: (DecisionAsk) -> Unit,
    onClick: () -> Unit,
) {
    // The primary click opens the decision. The accessibility label combines the question with the
    // same context text.
    WorkSidebarRow(
        icon = Icons.Filled.Check,
        title = ask.question,
        context = focusTaskId,
        onPrimaryClick = { onAnswer(ask) },
        accessibilityLabel = resources.getString(
            R.string.work_open_decision_label,
            ask.question,
            focusTaskId,
        ),
        onClick = onClick,
        primary = true,
    )
}

/// A question row; tapping it hands the request to [onAnswer].
@Composable
private fun questionRow(
    request: AttentionRequest,
    resources: Resources,
    focusTaskId: String?,
    onAnswer: (AttentionRequest) -> Unit,
    onClick: () -> Unit,
) {
    // A question row. The context text also fills the accessibility label, alongside the prompt.
    WorkSidebarRow(
        icon = Icons.Filled.QuestionAnswer,
        title = request.prompt,
        context = focusTaskId,
        onPrimaryClick = { onAnswer(request) },
        accessibilityLabel = resources.getString(R.string.work_open_question_label, request.prompt, focusTaskId),
        onClick = onClick,
        primary = true,
    )
}

/// Accepts or rejects the proposal carried by a task item.
private fun acceptProposal(tasks: WorkStore, item: InboxItem) {
    // Reports the decision as true through decideProposal. The item must be an InboxTaskItem.
    tasks.decideProposal(item as InboxTaskItem, true)
}

private fun rejectProposal(tasks: WorkStore, item: InboxItem) {
    // Reports the decision as false through decideProposal.
    tasks.decideProposal(item as InboxTaskItem, false)
}

/// Replies to an invitation item.
private fun acceptInvitation(calendar: WorkStore, item: InboxItem) {
    // Each reply casts to InboxInvitationItem and sends one CalendarEventReply value.
    calendar.respond(item as InboxInvitationItem, CalendarEventReply.ACCEPTED)
}

private fun tentativeInvitation(calendar: WorkStore, item: InboxItem) {
    // Sends the TENTATIVE reply.
    calendar.respond(item as InboxInvitationItem, CalendarEventReply.TENTATIVE)
}

private fun declineInvitation(calendar: WorkStore, item: InboxItem) {
    // Sends the DECLINED reply.
    calendar.respond(item as InboxInvitationItem, CalendarEventReply.DECLINED)
}

/// An event row titled with the event and its time; tapping it runs [onClick].
@Composable
private fun eventRow(
    resources: Resources,
    title: String,
    timeText: String,
    onClick: () -> Unit,
    onPrimaryClick: () -> Unit,
) {
    // The parameters swap roles here. The row's primary tap runs onClick, which the invitation
    // branch fills with openEvent. The row's onClick gets onPrimaryClick, which is the menu
    // callback.
    WorkSidebarRow(
        icon = Icons.Filled.Schedule,
        title = title,
        context = timeText,
        onPrimaryClick = { onClick() },
        accessibilityLabel = resources.getString(R.string.work_opens_event_label, title, timeText),
        onClick = onPrimaryClick,
    )
}

/// Keeps or discards a forwarded item.
private fun addForwardedItem(tasks: WorkStore, item: InboxItem) {
    // Adds the forwarded event through the store. The item must be an InboxForwardedItem.
    tasks.addForwarded(item as InboxForwardedItem)
}

private fun discardForwardedItem(tasks: WorkStore, item: InboxItem) {
    // Discards the forwarded event through the store.
    tasks.discardForwarded(item as InboxForwardedItem)
}

/// Dismisses a follow-up item.
private fun dismissFollowUpItem(tasks: WorkStore, item: InboxItem) {
    // The item must be an InboxFollowUpItem, or the cast throws.
    tasks.dismissFollowUp(item as InboxFollowUpItem)
}

/// A follow-up row titled with its draft's subject; tapping it opens the follow-up.
@Composable
private fun followUpRow(
    item: InboxItem,
    timeText: String,
    openFollowUp: InboxDoors,
    onDismiss: () -> Unit,
) {
    // The title is the draft's e-mail subject. The primary tap opens the follow-up, and onClick
    // gets the menu callback.
    WorkSidebarRow(
        icon = Icons.Filled.Email,
        title = (item as InboxFollowUpItem).draft.subject,
        context = timeText,
        onPrimaryClick = { openFollowUp.openFollowUp(item) },
        onClick = onDismiss,
        primary = true,
    )
}

/// Dismisses a booking item by its key.
private fun dismissBookingItem(bookings: WorkStore, item: InboxItem) {
    // Booking items are dismissed by the booking item's own key.
    bookings.dismiss((item as InboxBookingItem).key)
}

/// A booking row titled with the guest's name; tapping it opens the booked
/// event, or falls back to [onKeep] when there is no link.
@Composable
private fun bookingRow(
    item: InboxItem,
    linkRef: String?,
    resources: Resources,
    timeText: String,
    workspace: WorkspaceNavigator?,
    onKeep: (() -> Unit)?,
) {
    // The guest name is the title. The primary tap goes to openBookingEvent.
    WorkSidebarRow(
        icon = Icons.Filled.EventAvailable,
        title = (item as InboxBookingItem).booking.guestName,
        context = timeText,
        onPrimaryClick = { openBookingEvent(linkRef, onKeep, workspace) },
        accessibilityLabel = linkRef?.let {
            // The "opens event" accessibility label is set only when there is an event to open.
            // Otherwise it is null.
            resources.getString(R.string.work_opens_event_label, item.booking.guestName, timeText)
        },
        onClick = onKeep,
    )
}

/// Opens the event under [linkRef] on the calendar, or runs [onKeep] when
/// there is no link.
private fun openBookingEvent(
    linkRef: String?,
    onKeep: (() -> Unit)?,
    workspace: WorkspaceNavigator?,
) {
    // With a reference, the encoded event path opens on the calendar surface.
    if (linkRef != null) {
        inboxRowCalendar(workspace, "/calendar/event/${WorkRoute.encode(linkRef)}")
    } else {
        // Without one, the fallback runs if present. A null fallback makes the tap do nothing.
        onKeep?.invoke()
    }
}

/// A business row; tapping it opens the subject, or runs [onDismiss] when
/// there is none.
@Composable
private fun businessRow(
    title: String,
    timeText: String?,
    subject: InboxSubjectRef?,
    doors: InboxDoors,
    onDismiss: (() -> Unit)?,
) {
    // The row's primary tap opens the subject when there is one, and otherwise falls back to
    // onDismiss.
    WorkSidebarRow(
        icon = Icons.Filled.Business,
        title = title,
        context = timeText,
        onPrimaryClick = {
            val ref = subject
            if (ref != null) doors.openSubject(WorkInbox.subject(ref)) else onDismiss?.invoke()
        },
        onClick = onDismiss,
    )
}

/// Dismisses a commercial item by its key.
private fun dismissCommercialItem(commercialState: WorkStore, item: InboxItem) {
    // Commercial items are dismissed by their key through the store.
    commercialState.dismiss((item as InboxCommercialItem).key)
}

/// A commercial item's row inside its action menu.
@Composable
private fun commercialRow(
    resources: Resources,
    commercialState: WorkStore,
    item: InboxItem,
    ref: SubjectRef,
    doors: InboxDoors,
    title: String,
    timeText: String,
) {
    // commercialInboxMenu builds the actions from the key, the subject and the doors' subject
    // opener.
    Menu(commercialInboxMenu(resources, commercialState, (item as InboxCommercialItem).key, ref, doors.openSubject)) {
        // The menu callback reaches the row as its actions slot.
        onClick -> inboxRowSubjectSidebar(item, title, timeText, doors, ref, onClick)
    }
}

/**
 * Sidebar row for a commercial inbox item; a click opens its subject, the menu callback opens the
 * row's overflow menu.
 */
@Composable
private fun inboxRowSubjectSidebar(
    item: InboxCommercialItem,
    title: String,
    meta: String,
    doors: InboxDoors,
    subject: SubjectRef,
    openMenu: () -> Unit,
) {
    // An offer shows a document icon. Anything else, meaning a license, shows a key.
    WorkSidebarRow(
        icon = if (item.offer != null) {
            Icons.Filled.Description
        } else {
            Icons.Filled.Key
        },
        title = title,
        meta = meta,
        onOpen = { doors.openSubject(subject) },
        actions = openMenu,
    )
}

/**
 * The title parameter carries the sales detail line, and leadTitle carries the touch's display
 * title.
 */
@Composable
private fun inboxRowLeadSidebar(
    context: android.content.res.Resources,
    title: String,
    leadTitle: String,
    kind: String,
    doors: InboxDoors,
    item: InboxSalesItem,
    openMenu: () -> Unit,
) {
    // The row shows the display title. Its meta names the lead kind, and the accessibility label
    // combines title, kind and detail. A tap starts a lead.
    WorkSidebarRow(
        icon = Icons.Filled.Inbox,
        title = leadTitle,
        meta = context.getString(R.string.work_inbox_sales, kind),
        onOpen = { doors.startLead(item) },
        label = context.getString(R.string.work_start_lead_label, leadTitle, kind, title),
        actions = openMenu,
    )
}

/**
 * Overflow menu for an inbox row. The content receives the callback that opens the menu.
 */
@Composable
private fun Menu(
    actions: List<WorkRowAction>,
    content: @Composable (openMenu: () -> Unit) -> Unit,
) {
    // A thin pass-through, so rows call Menu with their action list.
    WorkRowMenu(actions = actions, content = content)
}

/** Wraps the content in a swipe row when a title is given; without one the content shows as is. */
@Composable
private fun Swiped(
    title: String?,
    icon: ImageVector,
    run: () -> Unit,
    danger: Boolean = false,
    content: @Composable () -> Unit,
) {
    // A null title means no swipe action is offered, and the content draws bare.
    if (title == null) {
        content()
    } else {
        // With a title, the row can be swiped to run the given action. The danger flag is
        // forwarded.
        WorkSwipeRow(title, icon, run, danger) { content() }
    }
}

/**
 * Picks the offer, renewal or renewal-passed wording for the item relative to today, and fills in
 * the due day.
 */
fun commercialTitle(r: Resources, item: InboxCommercialItem, today: LocalDate): String {
    // The due value is formatted as a day when it parses. Otherwise the raw string is used.
    val due = OverviewText.day(item.due) ?: item.due
    return r.getString(
        when (WorkInbox.commercialLine(item, today)) {
            WorkInbox.CommercialLine.OFFER_EXPIRES -> work.starlings.android.R.string.work_offer_expires
            WorkInbox.CommercialLine.LICENSE_RENEWS -> work.starlings.android.R.string.work_license_renews
            WorkInbox.CommercialLine.RENEWAL_PASSED -> work.starlings.android.R.string.work_license_renewal_passed
        },
        due,
    )
}

// The body under a commercial row: the deal title when known, then the offer or license line and
// its amount.
fun commercialDetail(r: Resources, item: InboxCommercialItem): String {
    // The body is subject title, deal title and amount. For example, subject "Harbor" with offer
    // "Pilot" and an amount gives "Harbor · Pilot · amount".
    val offer = item.offer
    val license = item.license
    val (title, amount) = when {
        offer != null -> OverviewText.offerTitle(r, offer) to OverviewText.offerAmount(offer)
        // A blank product name falls back to the generic license string.
        license != null -> (license.product?.trim()?.takeIf(String::isNotEmpty) ?: r.getString(work.starlings.android.R.string.work_license)) to OverviewText.licenseAmount(license)
        else -> null to null
    }
    // listOfNotNull skips a missing subject title, deal title or amount. Neither an offer nor a
    // license leaves just the subject.
    return listOfNotNull(
        item.subject.title?.takeIf(String::isNotEmpty),
        title,
        amount,
    ).joinToString(" · ")
}

/**
 * Always four parts: status, asker, recommended label and default date. None are filtered out.
 */
fun decisionDetail(r: Resources, ask: DecisionAsk): String = listOf(
    r.getString(
        if (ask.overdue) {
            work.starlings.android.R.string.work_overdue
        } else {
            work.starlings.android.R.string.work_decision
        },
    ),
    r.getString(work.starlings.android.R.string.work_asked_by, ask.askedBy),
    r.getString(work.starlings.android.R.string.work_recommended_value, DecisionLines.recommendedLabel(ask)),
    defaultByLabel(r, ask),
).joinToString(" · ")

/**
 * The label reads "default by" followed by the day. A defaultBy that DecisionLines.day cannot
 * parse is shown raw.
 */
fun defaultByLabel(r: Resources, ask: DecisionAsk): String {
    val parsed = DecisionLines.day(ask.defaultBy)
    val date = parsed?.let { WorkFormat.civilDay(it) } ?: ask.defaultBy
    return r.getString(work.starlings.android.R.string.work_default_by, date)
}

/**
 * The topic is the subject's title, falling back to the request context.
 */
fun questionDetail(r: Resources, request: AttentionRequest): String {
    val topic = request.subject?.title ?: request.context
    // Null and empty parts are removed before joining. A question with no topic shows only the
    // label and the asker.
    return listOf(
        r.getString(work.starlings.android.R.string.work_question),
        r.getString(work.starlings.android.R.string.work_asked_by, request.askedBy),
        topic,
    ).filterNotNull().filter(String::isNotEmpty).joinToString(" · ")
}

// The invitation label, its day, its time (none for all-day events) and the calendar summary.
private fun invitationDetail(r: Resources, item: InboxInvitationItem, now: Long): String {
    // A start that cannot be parsed leaves out both the day and the time.
    val start = Upcoming.parse(item.event.start)
    val day = start?.let { WorkFormat.cardDate(it, now) }
    // All-day events get the day without a time.
    val time = if (item.event.allDay || start == null) null else WorkFormat.time(start)
    // An empty calendar summary is dropped.
    val event = item.event.calendarSummary?.takeIf(String::isNotEmpty)
    return listOfNotNull(
        r.getString(work.starlings.android.R.string.work_invitation),
        day,
        time,
        event,
    ).joinToString(" · ")
}

// Day and time first (no time for all-day events), then the e-mail source.
private fun forwardedDetail(r: Resources, item: InboxForwardedItem, now: Long): String {
    // Same day and time rules as invitations. The "from email" label always comes last.
    val start = Upcoming.parse(item.event.start)
    val day = start?.let { WorkFormat.cardDate(it, now) }
    val time = if (item.event.allDay || start == null) null else WorkFormat.time(start)
    return listOfNotNull(
        day,
        time,
        r.getString(work.starlings.android.R.string.work_from_email),
    ).joinToString(" · ")
}

/**
 * Builds the booking line from the kind of change, the relevant times and the guest's
 * organization.
 */
private fun bookingDetail(r: Resources, item: InboxBookingItem, now: Long): String {
    // Formats an ISO time as day and time relative to now. Unparsable input gives null and is
    // skipped.
    fun at(iso: String): String? =
        TaskDates.parse(iso)?.let { WorkFormat.dayTime(r, it, now) }
    // Cancelled gives "cancelled · was <start>". A time that cannot be parsed drops its part.
    val lines = when (item.change) {
        InboxBookingChange.CANCELLED -> listOfNotNull(
            r.getString(work.starlings.android.R.string.work_cancelled),
            at(item.booking.startTime)?.let { r.getString(work.starlings.android.R.string.work_was, it) },
        )
        // Rescheduled gives "rescheduled · was <old> · <new>".
        InboxBookingChange.RESCHEDULED -> listOfNotNull(
            r.getString(work.starlings.android.R.string.work_rescheduled),
            at(item.booking.previousStartTime)?.let { r.getString(work.starlings.android.R.string.work_was, it) },
            at(item.booking.startTime),
        )
        else -> listOfNotNull(
            r.getString(work.starlings.android.R.string.work_booked),
            at(item.booking.startTime),
        )
    }.toMutableList()
    // A non-empty guest organization is appended last.
    item.booking.guestOrganization?.takeIf(String::isNotEmpty)?.let(lines::add)
    return lines.joinToString(" · ")
}

// Sheet that shows a decision question, its context and links, an optional note and the answer options.
@Composable
fun DecisionSheet(
    ask: DecisionAsk,
    onDismiss: () -> Unit,
    onAnswer: (DecisionAskOption, String?) -> Unit,
) {
    // The context is kept for starting link activities. Its resources are used for plain strings.
    val context = LocalContext.current
    val res = context.resources
    val c = Starlings.colors
    // The optional note. It is remembered across recompositions and cleared after an answer.
    var note by remember { mutableStateOf("") }
    // The sheet's close control calls onDismiss directly.
    WorkSheet(stringResource(R.string.work_decision), stringResource(R.string.work_close), onDismiss) {
        WorkSection {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(ask.question, color = c.primary, style = StarlingsType.headline)
                Text(
                    res.getString(R.string.work_asked_by, ask.askedBy),
                    color = c.primary, style = StarlingsType.subheadline,
                )
                // The meta line is overdue (when it applies), the default date and the subject
                // title, with missing parts skipped.
                val meta = listOfNotNull(
                    if (ask.overdue) res.getString(R.string.work_overdue) else null,
                    defaultByLabel(res, ask),
                    ask.subject?.title,
                ).joinToString(" · ")
                // Overdue asks show the meta line in the danger color.
                Text(
                    meta,
                    color = if (ask.overdue) c.danger else c.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
        // The context section appears only for a non-empty context.
        ask.context?.takeIf(String::isNotEmpty)?.let { text ->
            WorkSection {
                Text(
                    text,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    color = c.primary, style = StarlingsType.callout,
                )
            }
        }
        // Each link opens externally. A divider separates consecutive links.
        if (ask.links.isNotEmpty()) {
            WorkSection(header = { Text(stringResource(R.string.work_settings_section_links)) }) {
                ask.links.forEachIndexed { i, link ->
                    if (i > 0) WorkDivider()
                    // A link without a title shows its URL.
                    WorkActionRow(link.title ?: link.url, onClick = { openDecisionLink(context, link) }, external = true)
                }
            }
        }
        // A multi-line note field with at least four lines.
        Box(Modifier.padding(horizontal = 16.dp)) {
            StarlingsField(
                value = note,
                onValueChange = { note = it },
                placeholder = stringResource(R.string.work_note_optional),
                singleLine = false,
                minLines = 4,
            )
        }
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.work_choose_option),
                color = c.secondary, style = StarlingsType.footnote,
            )
            // There is one button per option.
            ask.options.forEach { option ->
                val recommended = option.key == ask.recommendation
                // Screen readers hear the recommended wording. The visible label gets a " ·
                // recommended" suffix instead.
                val a11y = if (recommended)
                    res.getString(R.string.work_recommended_option, option.label)
                else option.label
                val buttonLabel = if (recommended) "${option.label} · ${res.getString(R.string.work_recommended)}" else option.label
                // Merging descendants lets the Box's description speak for the button inside.
                Box(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                    contentDescription = a11y
                }) {
                    // The note is sent as typed, with an empty note sent as null. It is then
                    // cleared before the sheet closes.
                    BorderedButton(
                        label = buttonLabel,
                        onClick = {
                            onAnswer(option, note.takeIf(String::isNotEmpty))
                            note = ""
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/** Opens the link in a viewer; a failure to start the activity is ignored. */
private fun openDecisionLink(context: Context, item: DecisionAskLinksItem) {
    // runCatching swallows a failure to start the activity, such as no app able to handle the URL.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url))) }
}

/** Hands the chosen option and the trimmed note (null when blank) to [onAnswer], then closes the sheet. */
private fun submitDecision(
    text: MutableState<String>,
    onAnswer: (DecisionAskOption, String?) -> Unit,
    onDismiss: () -> Unit,
    choice: DecisionAskOption,
) {
    // Trimming turns a note of spaces alone into an empty string, which is sent as null. For
    // example, "  ok " becomes "ok".
    val value = text.value.trim()
    onAnswer(choice, value.ifEmpty { null })
    // The sheet closes after the answer is handed over.
    onDismiss()
}

/**
 * Sheet for answering or dismissing a `question` inbox item. Closing is ignored while a
 * resolve is in flight.
 */
@Composable
fun QuestionSheet(store: WorkStore, initial: AttentionRequest, onDismiss: () -> Unit) {
    // The context supplies resources for strings outside composable calls.
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    // Resolve calls run in this scope. They are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on the request id, so a different request starts from a fresh draft.
    val draft = remember(initial.id) { mutableStateOf(QuestionDraft(initial)) }
    // The last resolve error message. It is cleared when a new resolve starts.
    val error = remember { mutableStateOf<String?>(null) }
    // A nullable Long held across polls and handed to pollAttentionRequest.
    val reported = remember { mutableStateOf<Long?>(null) }
    // Compared with the recipient to decide who may answer.
    val selfEmail = store.selfEmail

    // Polling follows the lifecycle. It starts when the screen reaches STARTED, is cancelled when
    // it drops below, and restarts on return.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the request id, so a new request restarts the polling loop.
    LaunchedEffect(initial.id) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            pollAttentionRequest(store, initial, draft, error, reported)
        }
    }

    // The request shown is the draft's copy, which polling and resolve replies update.
    val shown = draft.value.request
    // onClose reads draft.value at call time, so closing is ignored while a resolve is busy.
    WorkSheet(
        title = stringResource(R.string.work_question),
        close = stringResource(R.string.work_close),
        onClose = remember(onDismiss, draft) { { if (!draft.value.busy) onDismiss() } },
    ) {
        // The shown request drives the display. The initial request supplies the id used when
        // resolving.
        questionSheetContent(selfEmail, shown, colors, resources, draft, scope, store, initial, error)
    }
}

/**
 * Reads the current error message from the state holder.
 */
private fun readError(state: MutableState<String?>): String? = state.value

/**
 * Reads the current value from the state holder.
 */
internal fun readReported(state: MutableState<Long?>): Long? = state.value

/**
 * Sends an answer or a dismissal for the request. It marks the draft busy while the call runs,
 * then adopts the server's request or records an error.
 */
private fun resolveQuestion(
    shown: String?,
    scope: CoroutineScope,
    draft: MutableState<QuestionDraft>,
    error: MutableState<String?>,
    store: WorkStore,
    request: AttentionRequest,
    action: AttentionResolveInputAction,
) {
    // Drops the click when the signed-in address cannot answer this draft.
    if (!draft.value.canAnswer(shown)) return
    // The draft's chosen options. ANSWER sends them, and DISMISS sends an empty list.
    val choice = draft.value.chosen
    // An answer needs at least one chosen option; dismiss sends an empty choice list.
    if (action == AttentionResolveInputAction.ANSWER && choice.isEmpty()) return
    // Busy is set before launching. This also blocks the sheet's close until the call finishes.
    draft.value = draft.value.copy(busy = true)
    // A previous error is cleared as soon as a new attempt starts.
    error.value = null
    // Runs in the sheet's scope, so leaving the sheet cancels the call.
    scope.launch {
        try {
            // The route and input target the request's id, with the action and the option list.
            val r = store.client.call(
                WorkExtraRoutes.resolveAttention(
                    request.id,
                    AttentionResolveInput(
                        action,
                        if (action == AttentionResolveInputAction.ANSWER) choice else emptyList(),
                    ),
                ),
            )
            // The draft adopts the request returned by the server, including its new state.
            draft.value = draft.value.adopt(r.request)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of showing an error.
            if (e is CancellationException) throw e
            // Other failures become a user message, and the draft stays as it was.
            error.value = workMessage(e)
        }
        // Busy is cleared after success and after failure alike.
        draft.value = draft.value.copy(busy = false)
        // Once the request is no longer open, the store is told. This check also runs after a
        // failure, against the draft's current request.
        if (draft.value.request.state != AttentionState.OPEN) {
            store.questionResolved()
        }
    }
}

// Body of the question sheet: the prompt and asker, then either the terminal outcome,
// a notice for users other than the recipient, or the option buttons with submit and
// dismiss, followed by the error line if there is one.
@Composable
internal fun ColumnScope.questionSheetContent(
    userEmail: String?,
    request: AttentionRequest,
    palette: StarlingsPalette,
    resources: Resources,
    state: MutableState<QuestionDraft>,
    scope: CoroutineScope,
    store: WorkStore,
    sheetRequest: AttentionRequest,
    errorState: MutableState<String?>,
) {
    // The header shows prompt, asker, and the subject title or context when either exists.
    WorkSection {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                request.prompt,
                color = palette.primary,
                style = StarlingsType.headline,
            )
            Text(
                resources.getString(R.string.work_asked_by, request.askedBy),
                color = palette.primary,
                style = StarlingsType.subheadline,
            )
            (request.subject?.title ?: request.context)?.let { reference ->
                Text(
                    reference,
                    color = palette.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
    }

    // A single snapshot of the draft for branch selection. The option loop reads state.value
    // directly.
    val draft = state.value
    // A terminal state replaces all answer controls with the outcome.
    val terminal = draft.terminal
    // Shows the outcome label and, when the request carries an answer, its option labels joined by
    // commas.
    if (terminal != null) {
        WorkSection {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    terminalLabel(resources, terminal),
                    color = palette.primary,
                    style = StarlingsType.body,
                )
                // The answer's option labels, comma-joined.
                request.answer?.let { answer ->
                    Text(
                        answer.optionLabels.joinToString(", "),
                        color = palette.secondary,
                        style = StarlingsType.body,
                    )
                }
            }
        }
    } else if (draft.fresh && userEmail?.lowercase(Locale.ROOT) != request.recipientEmail.lowercase(Locale.ROOT)) {
        // Reached when the draft is fresh and the signed-in email differs from the recipient,
        // compared in lowercase with Locale.ROOT. A null email always differs.
        WorkSection {
            QuestionSheetWaitingNote(resources, request)
        }
    } else {
        // The answer controls, also shown for a draft that is no longer fresh.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // One flag gates every option, submit and dismiss button.
            val canAnswer = draft.canAnswer(userEmail)
            // In single mode a tap on an option submits at once. In other modes, options only
            // toggle until submit.
            val single = request.selectionMode == AttentionSelectionMode.SINGLE
            request.options.forEach { option ->
                val isSelected = state.value.selected.contains(option.id)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { selected = isSelected },
                ) {
                    // Passes canAnswer, and a check icon for selected options.
                    BorderedButton(
                        option.label,
                        {
                            // Toggles the option in the draft. In single mode it also sends the
                            // answer right away.
                            questionOptionClick(
                                option,
                                single,
                                state,
                                userEmail,
                                scope,
                                errorState,
                                store,
                                sheetRequest,
                            )
                        },
                        Modifier.fillMaxWidth(),
                        canAnswer,
                        if (isSelected) Icons.Filled.Check else null,
                    )
                }
            }

            // Multi-select needs an explicit submit, which is enabled only with at least one
            // selection.
            if (!single) {
                BorderedButton(
                    stringResource(R.string.work_submit_answer),
                    {
                        // Sends ANSWER with the draft's chosen options.
                        resolveQuestion(userEmail, scope, state, errorState, store, sheetRequest, AttentionResolveInputAction.ANSWER)
                    },
                    Modifier.fillMaxWidth(),
                    canAnswer && state.value.selected.isNotEmpty(),
                )
            }
            // Dismiss is available whenever the user can answer, with or without a selection.
            BorderedButton(
                stringResource(R.string.work_dismiss),
                {
                    // Sends DISMISS with an empty option list.
                    resolveQuestion(userEmail, scope, state, errorState, store, sheetRequest, AttentionResolveInputAction.DISMISS)
                },
                Modifier.fillMaxWidth(),
                canAnswer,
            )
        }
    }

    // The error line shows under whichever branch was drawn, including the terminal one.
    readError(errorState)?.let { errorMessage ->
        WorkSection {
            Text(
                errorMessage,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = palette.danger,
                style = StarlingsType.callout,
            )
        }
    }
}

/**
 * A note naming the recipient email the question waits on.
 */
@Composable
private fun ColumnScope.QuestionSheetWaitingNote(
    resources: Resources,
    request: AttentionRequest,
) = WorkNote(resources.getString(R.string.work_waiting_on, request.recipientEmail))

// Toggles the picked option and, when asked to, submits the answer right away.
private fun questionOptionClick(
    option: AttentionOption,
    enabled: Boolean,
    selection: MutableState<QuestionDraft>,
    answerText: String?,
    scope: CoroutineScope,
    submitting: MutableState<String?>,
    store: WorkStore,
    request: AttentionRequest,
) {
    // The draft's toggle handles selection rules. The new draft is written before any submit reads
    // it.
    setQuestionDraft(selection, selection.value.toggle(option.id))
    // The enabled parameter receives the single-mode flag, so only single-select taps submit.
    if (enabled) resolveQuestion(answerText, scope, selection, submitting, store, request, AttentionResolveInputAction.ANSWER)
}

// Unknown states fall back to their raw value.
private fun terminalLabel(r: Resources, state: AttentionState) = when (state) {
    // The four terminal states map to their labels. The else branch shows the raw state value.
    AttentionState.ANSWERED -> r.getString(R.string.work_answered)
    AttentionState.DISMISSED -> r.getString(R.string.work_dismissed)
    AttentionState.WITHDRAWN -> r.getString(R.string.work_withdrawn)
    AttentionState.DEFAULTED -> r.getString(R.string.work_default_applied)
    else -> state.value
}

private fun setDecisionText(target: MutableState<String>, value: String) { target.value = value }
/**
 * Each of these helpers only assigns the given value to the given state holder.
 */
internal fun setQuestionDraft(target: MutableState<QuestionDraft>, value: QuestionDraft) { target.value = value }
internal fun setQuestionText(target: MutableState<String>, value: String) { target.value = value }
internal fun setQuestionLong(target: MutableState<Long?>, value: Long?) { target.value = value }
