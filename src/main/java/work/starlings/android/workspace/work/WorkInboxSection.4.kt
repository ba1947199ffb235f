package work.starlings.android.workspace.work

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import work.starlings.android.R
import work.starlings.android.Upcoming
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.MemberSurface
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.DecisionAsk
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
import work.starlings.contracts.InboxSalesItem
import work.starlings.contracts.InboxSubjectRef
import work.starlings.contracts.InboxSubmissionItem
import work.starlings.contracts.InboxTalkItem
import work.starlings.contracts.InboxTaskItem

// Draws one inbox row for each kind of inbox item, with its swipe action and its action menu.
@Composable
private fun InboxRow(
    store: WorkStore,
    item: InboxItem,
    doors: InboxDoors,
    openDecision: (DecisionAsk) -> Unit,
    openQuestion: (AttentionRequest) -> Unit,
) {
    val resources = LocalContext.current.resources
    val navigator = LocalWorkspaceNavigator.current
    // Read once for this row. The invitation, forwarded and booking details are measured against
    // this instant and stay fixed until the row recomposes.
    val now = System.currentTimeMillis()
    when (item) {
        is InboxDecisionItem -> {
            val ask = item.ask
            val detail = decisionDetail(resources, ask)
            val recommended = DecisionLines.recommended(ask)
            // Each decision option becomes its own menu action, and Open is always appended last.
            val actions =
                ask.options.map { option ->
                    WorkRowAction(
                        title = option.label,
                        run = { openOption(store, item, option) },
                    )
                } + WorkRowAction(
                    title = resources.getString(R.string.work_open_action),
                    run = { openDecision(ask) },
                )
            // The swipe title is null when DecisionLines.recommended finds no option. The same
            // possibly null option is passed to recommendOption.
            Swiped(
                title = recommended?.let { resources.getString(R.string.work_recommended) },
                icon = Icons.Filled.Check,
                run = { recommendOption(recommended, store, item) },
            ) {
                Menu(actions) { onDismiss ->
                    decisionBody(actions, ask, resources, detail, openDecision)
                }
            }
        }

        is InboxQuestionItem -> {
            val request = item.request
            val detail = questionDetail(resources, request)
            // Questions offer only the Open action and have no swipe.
            Menu(listOf(WorkRowAction(
                title = resources.getString(R.string.work_open_action),
                run = { openQuestion(request) },
            ))) { onDismiss ->
                questionMenu(request, resources, detail, openQuestion, onDismiss)
            }
        }

        is InboxTaskItem -> {
            // ref may be null. Opening the row then falls back to the task itself, with no second
            // argument.
            val ref = WorkInbox.subject(item.subject)
            val accept = WorkRowAction(resources.getString(R.string.work_accept), run = { acceptTask(store, item) })
            val decline = WorkRowAction(
                resources.getString(R.string.work_decline),
                destructive = true,
                run = { declineTask(store, item) },
            )
            // The swipe runs the same accept action that heads the menu.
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
            val organizer = item.event
            val title =
                organizer.title.ifEmpty { resources.getString(R.string.work_calendar_invitation) }
            val detail = invitationDetail(resources, item, now)
            val start = Upcoming.parse(organizer.start)
            // The start is turned into a calendar day in the device's zone. If Upcoming.parse
            // returns null, day is null and the path carries no day query.
            val day =
                start?.let {
                    Instant.ofEpochMilli(it)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()
                }
            // The event reference is encoded so it stays one path segment. With a day, the path
            // ends in "?day=" plus the ISO yyyy-MM-dd form of LocalDate.
            val openEvent = {
                val eventPath = "/calendar/event/${WorkRoute.encode(WorkInbox.eventReference(organizer))}"
                val path = eventPath + if (day != null) "?day=$day" else ""
                openCalendar(navigator, path)
            }
            val accept = WorkRowAction(resources.getString(R.string.work_accept), run = { acceptInvitation(store, item) })
            val maybe = WorkRowAction(resources.getString(R.string.work_maybe), run = { maybeInvitation(store, item) })
            val decline = WorkRowAction(
                resources.getString(R.string.work_decline),
                destructive = true,
                run = { declineInvitation(store, item) },
            )
            Swiped(accept.title, Icons.Filled.Check, accept.run) {
                Menu(listOf(accept, maybe, decline)) { onDismiss ->
                    invitationMenu(resources, title, detail, openEvent, onDismiss)
                }
            }
        }

        is InboxForwardedItem -> {
            val organizer = item.event
            val add =
                WorkRowAction(resources.getString(R.string.work_add_to_calendar), run = { addForwarded(store, item) })
            val discard = WorkRowAction(
                resources.getString(R.string.work_discard),
                destructive = true,
                run = { discardForwarded(store, item) },
            )
            // The swipe uses the shorter add label, while the menu entry uses the longer
            // add-to-calendar label. Both run the same action.
            Swiped(
                title = resources.getString(R.string.work_add),
                icon = Icons.Filled.EventAvailable,
                run = add.run,
            ) {
                // Opening a forwarded row calls the same callback as dismissing it, so it
                // navigates nowhere.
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
            val agent = item
            // The title prefers the task, then the issue, and is an empty string when both are
            // missing.
            val motion = agent.task?.title ?: agent.issue?.title ?: ""
            // WorkInbox.isBlocked picks both the detail string here and the icon below, so the two
            // always agree.
            val detail = resources
                .getString(
                    if (WorkInbox.isBlocked(agent)) R.string.work_inbox_blocked else R.string.work_inbox_review,
                    agent.agent.name,
                    agent.subject.title,
                )
            val issue = agent.issue
            WorkSidebarRow(
                icon = if (WorkInbox.isBlocked(agent)) Icons.Filled.Warning else Icons.Filled.CheckCircle,
                title = motion,
                detail = detail,
                onOpen = {
                    if (issue != null) {
                        // A linked issue takes precedence over the subject when the row is opened.
                        doors.openIssue(issue.owner, issue.repo, issue.number, issue.url)
                    } else {
                        doors.openSubject(WorkInbox.subject(agent.subject))
                    }
                },
                prominent = true,
            )
        }

        is InboxFollowUpItem -> {
            val followUp = item
            val people = followUp.recipients.joinToString(", ") { it.name }
            val detail =
                resources.getString(R.string.work_inbox_followup, people, followUp.subject.title)
            val open =
                WorkRowAction(resources.getString(R.string.work_open_action), run = { doors.openFollowUp(followUp) })
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { dismissFollowUp(store, followUp) },
            )
            Menu(listOf(open, dismiss)) { onDismiss ->
                followUpMenu(followUp, detail, doors, onDismiss)
            }
        }

        is InboxTalkItem -> {
            val mention = item
            val thread = mention.thread
            // A missing thread title and a missing preview both fall back to the same unread
            // string.
            val title = thread.title ?: resources.getString(R.string.work_unread)
            // The mention text and the preview are joined with no separator added here.
            val body = resources.getString(R.string.work_mentions_you) + (
                thread.lastMessagePreview ?: resources.getString(R.string.work_unread)
                )
            WorkSidebarRow(
                icon = Icons.Filled.ChatBubble,
                title = title,
                detail = body,
                onOpen = { navigator?.open(MemberSurface.TEAM, "/team/thread/${WorkRoute.encode(thread.id)}") },
                unread = true,
            )
        }

        is InboxCommentItem -> {
            // The display name is preferred, and the raw author field is used when it is null.
            val actor = item.latest.authorName ?: item.latest.author
            val where = item.subject?.title ?: resources.getString(R.string.work_docs)
            // This builds the comment string for the location, then " · ", the actor, ": " and the
            // comment's markdown body.
            val detail = resources.getString(R.string.work_inbox_comment, where) +
                " · " + actor + ": " + item.latest.bodyMd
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
            val booking = item
            val event = WorkInbox.bookingEventReference(booking)
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { dismissBooking(store, booking) },
            )
            val detail = bookingDetail(resources, booking, now)
            Swiped(dismiss.title, Icons.Filled.Close, dismiss.run, destructive = true) {
                Menu(listOf(dismiss)) { onDismiss ->
                    bookingMenu(booking, event, resources, detail, navigator, onDismiss)
                }
            }
        }

        is InboxCommercialItem -> {
            val artifact = item
            // Today is taken from the device's clock and zone on each composition.
            val today = LocalDate.now()
            val displayTitle = commercialTitle(resources, artifact, today)
            val detail = commercialDetail(resources, artifact)
            val ref = WorkInbox.commercialSubject(artifact)
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { dismissCommercial(store, artifact) },
            )
            Swiped(dismiss.title, Icons.Filled.Close, dismiss.run, destructive = true) {
                commercialBody(resources, store, artifact, ref, doors, displayTitle, detail)
            }
        }

        is InboxSalesItem -> {
            val touch = item
            val typeLabel = touchSourceTitle(resources, SalesTouch.sourceKey(touch.touch))
            val displayTitle = SalesTouch.displayTitle(touch.touch, typeLabel)
            // This gives "contact · organization" when an organization is set, and only the
            // contact name otherwise.
            val who = touch.touch.organization?.let { "${touch.touch.contact.name} · ${it.name}" }
                ?: touch.touch.contact.name
            val time = TaskDates.parse(touch.touch.occurredAt)?.let { WorkFormat.dateTime(it) }
            // listOfNotNull drops the time when occurredAt does not parse, so the detail never
            // shows a trailing separator for it.
            val detail = listOfNotNull(typeLabel, who, time).joinToString(" · ")
            val type = SubjectKindNames.withArticle(store.kindNames.lead.singular)
            val start = WorkRowAction(
                resources.getString(R.string.work_start_lead, type),
                run = { doors.startLead(touch) },
            )
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { dismissSales(store, touch) },
            )
            Swiped(dismiss.title, Icons.Filled.Close, dismiss.run, destructive = true) {
                Menu(listOf(start, dismiss)) { onDismiss ->
                    salesMenu(resources, detail, displayTitle, type, doors, touch, onDismiss)
                }
            }
        }

        is InboxInterestItem,
        is InboxSubmissionItem,
        -> {
            // A null key from WorkInbox.key does not remove the dismiss action. The action still
            // runs with an empty key.
            val dismissKey = WorkInbox.key(item) ?: ""
            val actorName: String
            val detail: String
            val ref: InboxSubjectRef?
            when (item) {
                is InboxInterestItem -> {
                    actorName = item.submission.company
                    // Empty parts are dropped before joining so no separator is doubled. For
                    // example, ("Interest", "", "10", "") gives "Interest · 10".
                    detail = listOf(
                        resources.getString(R.string.work_interest),
                        item.submission.name,
                        item.submission.teamSize,
                        item.submission.deployment,
                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                    ref = item.submission.lead
                }

                is InboxSubmissionItem -> {
                    // An empty organization falls back to the submitter's name.
                    actorName = item.submission.organization.ifEmpty { item.submission.name }
                    detail = listOf(
                        item.submission.title,
                        item.submission.name,
                        item.submission.summary,
                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                    ref = item.submission.lead
                }

                else -> {
                    // Never reached, because the outer branch only admits the interest and
                    // submission kinds. The branch exists so that all three vals are definitely
                    // assigned for the compiler.
                    actorName = ""
                    detail = ""
                    ref = null
                }
            }
            val dismiss = WorkRowAction(
                resources.getString(R.string.work_dismiss),
                destructive = true,
                run = { store.dismiss(dismissKey) },
            )
            Swiped(dismiss.title, Icons.Filled.Close, dismiss.run, destructive = true) {
                Menu(listOf(dismiss)) { onDismiss ->
                    interestMenu(actorName, detail, ref, doors, onDismiss)
                }
            }
        }

        // Other kinds of inbox item draw no row.
        else -> {}
    }
}
