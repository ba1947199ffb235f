package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.QuickNote

private const val QUESTION_POLL_MS = 4_000L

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
    val r = LocalContext.current.resources
    val stored = store.inbox
    // Before the inbox has loaded, store.inbox is null and everything below works on empty lists.
    val searched = stored?.let { WorkInbox.searched(it, query) }.orEmpty()
    val answered = WorkInbox.answer(searched)
    val toFile = WorkInbox.toFile(searched)
    val shownAnswered = answered.filter { WorkInbox.matchesFilter(it, filter) }
    val shownToFile = toFile.filter { WorkInbox.matchesFilter(it, filter) }
    // Quick notes show only under the "all" and "note" filters.
    val shownNotes = shownNotes(store, query)
    // Any other kind filter empties the notes list, but shownNotes still drives the section's
    // visibility and count below.
    val notesVisible = filter == "all" || filter == "note"
    val notes = if (notesVisible) shownNotes else emptyList()
    // Read once per composition, so every "ago" label below measures from the same instant.
    val now = System.currentTimeMillis()
    val trimmedQuery = query.trim()
    // No footer until the inbox has loaded.
    val footer = stored?.let { inboxFooter(r, it) }
    val foldedLabel = stringResource(R.string.work_folded)
    val openLabel = stringResource(R.string.work_open)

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
                    // This count is every answerable row after search but before the kind filter,
                    // so it can be higher than the number of rows shown.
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
            // Folding hides only the body. The title, count and filter menu above still show.
            if (folded) return@WorkSection
            // The empty state shows only when nothing is waiting to be answered and no search is
            // typed. A search with no matches, or a kind filter that hides every row, shows no
            // empty state.
            if (answered.isEmpty() && trimmedQuery.isEmpty()) {
                WorkHairline()
                WorkEmptyState(
                    quote = r.getString(R.string.work_empty_inbox_quote),
                    sub = r.getString(R.string.work_empty_inbox_sub),
                )
            }
            shownAnswered.forEach { agent ->
                key(agent.id) {
                    // A row with a card label renders as a work card.
                    val label = WorkInboxRows.cardLabel(agent)
                    if (label != null) {
                        val item = WorkInboxCard.card(agent, label)
                        CardRow(
                            card = item, labels = WorkLabels.named(item, store),
                            filing = item.id in store.filingCards,
                            onOpen = {
                                when {
                                    // A publishable card opens as a card even if it is also a
                                    // question. If it is neither, a tap does nothing.
                                    item.isPublishable() -> doors.onCard(item)
                                    item.isQuestion -> doors.onAgent(agent)
                                }
                            },
                            onFile = { kept ->
                                // Kept cards file the ask's body as reported.
                                val body = if (kept) WorkInboxCard.cardFiledBody(agent, item) else null
                                doors.onFileCard(item.id, item.projectId, body, kept)
                            },
                            onResume = { message -> doors.onResume(item, message) },
                        )
                    } else {
                        WorkInboxRows.AnsweredRow(
                            agent = agent,
                            opener = WorkInboxRows.opener(agent, store),
                            labels = WorkLabels.named(agent, store),
                            filing = agent.id in store.sendingDrafts,
                            showChevron = !agent.isQuestion && !agent.isRunningTurn,
                            onOpen = {
                                val decision = agent.decision
                                val question = agent.question
                                when {
                                    // A pending decision wins over a question. Only a row with
                                    // neither opens the agent itself.
                                    decision != null -> openDecision(decision)
                                    question != null -> openQuestion(question)
                                    else -> doors.onAgent(agent)
                                }
                            },
                            onFile = { doors.onFileMessage(agent.id) },
                            onAnswer = { message -> doors.onAnswer(agent, message) },
                            onResume = { message -> doors.onResume(agent, message) },
                            onSeeList = {
                                // Ask the agent to answer as a list.
                                doors.onAnswer(agent, WorkInbox.listTriagePrompt(agent.text))
                            },
                            onTell = {
                                // Ask the agent for a reply in a different direction.
                                doors.onAnswer(agent, WorkDecision.REPLY_DIFFERENTLY)
                            },
                            onStopAnswer = { doors.onStopAnswer(agent) },
                            onStopRowHide = { doors.onStopRowHide(agent) },
                            onRestore = { doors.onStopUndo(agent) },
                            fileLabel = r.getString(R.string.work_file_message),
                            openLabel = r.getString(R.string.work_open),
                            tour = agent.id == store.spotlight(),
                            snapshot = WorkSnapshot.letterNamed(
                                store.snapshotOf(agent.id), agent.isReservedLane, agent.projectId, labels = WorkLabels.named(agent, store),
                            ),
                            pinned = agent.id in store.pinnedIslands,
                            onPin = { doors.onPin(agent.id) },
                            stopped = agent.id in store.dismissedIslands,
                            center = false,
                        )
                    }
                }
            }
        }
        // Quick notes and the work to file share one section.
        if (toFile.isNotEmpty() || shownNotes.isNotEmpty()) {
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
                if (fileFolded) return@WorkSection
                notes.filter { it.isPinned && it.isOpen }.forEach { note ->
                    key(note.id) {
                        // notesFiling holds a single id, so at most one note shows as filing at a
                        // time.
                        val panes = store.notesFiling == note.id
                        NoteRow(note, filing = panes, onFile = { onFileNote(note) })
                    }
                }
                // The divider goes between notes and to-file rows only when both groups have
                // something to show.
                if (notes.isNotEmpty() && shownToFile.isNotEmpty()) {
                    WorkHairline(inset = 16.dp)
                }
                shownToFile.forEach { item ->
                    key(item.id) {
                        val label = WorkInboxRows.cardLabel(item)
                        if (label != null) {
                            val card = WorkInboxCard.card(item, label)
                            CardRow(
                                card = card, labels = WorkLabels.named(card, store),
                                filing = card.id in store.filingCards,
                                onOpen = { doors.onCard(card) },
                                onFile = { kept ->
                                    // Kept cards file the reported body; otherwise the message's own.
                                    val body = if (kept) WorkInboxCard.cardFiledBody(item, card) else null
                                    doors.onFileCard(card.id, null, body, kept)
                                },
                                onResume = { message -> doors.onResume(card, message) },
                            )
                        } else {
                            WorkInboxRows.FiledRow(
                                item = item,
                                opener = WorkInboxRows.opener(item, store),
                                labels = WorkLabels.named(item, store),
                                filing = item.id in store.sendingDrafts,
                                showChevron = !item.isRunningTurn,
                                agoLabel = WorkClock.ago(item.ts, LocalContext.current.resources, now),
                                onOpen = {
                                    val decision = item.decision
                                    val question = item.question
                                    when {
                                        decision != null -> openDecision(decision)
                                        question != null -> openQuestion(question)
                                        else -> doors.onOpenFiled(item)
                                    }
                                },
                                onFile = { doors.onFileOwnMessage(item.id) },
                                onAnswer = { message -> doors.onAnswer(item, message) },
                                onResume = { message -> doors.onResume(item, message) },
                                onTell = {
                                    // Ask the agent for a reply in a different direction.
                                    doors.onAnswer(item, WorkDecision.REPLY_DIFFERENTLY)
                                },
                                onStopAnswer = { doors.onStopAnswer(item) },
                                onStopRowHide = { doors.onStopRowHide(item) },
                                onRestore = { doors.onStopUndo(item) },
                                draftLabel = stringResource(R.string.work_draft_message),
                                fileLabel = stringResource(R.string.work_file_message),
                                openLabel = stringResource(R.string.work_open),
                                askAgoLabel = stringResource(R.string.work_ask_ago),
                                running = item.id in store.runningAnswers,
                                tour = item.id == store.spotlight(),
                                snapshot = WorkSnapshot.letterNamed(
                                    store.snapshotOf(item.id), item.isReservedLane, item.projectId, labels = WorkLabels.named(item, store),
                                ),
                                pinned = item.id in store.pinnedIslands,
                                onPin = { doors.onPin(item.id) },
                                stopped = item.id in store.dismissedIslands,
                                center = false,
                            )
                        }
                    }
                }
                if (notes.isNotEmpty()) {
                    // When there are no to-file rows, the hairline splits pinned open notes from
                    // the rest. When there are to-file rows, the earlier hairline has already
                    // drawn the split.
                    if (shownToFile.isEmpty()) WorkHairline(inset = 16.dp)
                    // This is the exact complement of the pinned-and-open filter above, so every
                    // visible note is drawn once: pinned open notes first, all the rest here.
                    notes.filter { !it.isPinned || !it.isOpen }.forEach { note ->
                        key(note.id) {
                            val panes = store.notesFiling == note.id
                            NoteRow(note, filing = panes, onFile = { onFileNote(note) })
                        }
                    }
                }
            }
        }
    }
}
