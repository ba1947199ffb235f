package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import work.starlings.android.R
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.DecisionAskOption
import work.starlings.contracts.InboxBookingItem
import work.starlings.contracts.InboxCommercialItem
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxSubjectRef
import work.starlings.contracts.InboxTaskItem

/// Opens [link] on the calendar surface, if there is a navigator.
private fun inboxRowCalendar(navigator: WorkspaceNavigator?, link: String) {
    // With a null navigator the link is dropped without any error.
    navigator?.open(MemberSurface.CALENDAR, link)
}

/// Answers a decision item with the chosen option.
private fun answerDecisionOption(store: WorkStore, item: InboxItem, option: DecisionAskOption) {
    // The caller must pass an InboxDecisionItem, or the cast throws. The trailing null is passed
    // in place of any extra answer text.
    store.answerDecision(item as InboxDecisionItem, option, null)
}

/// Answers a decision item only when an option was chosen.
private fun answerChosenDecisionOption(option: DecisionAskOption?, store: WorkStore, item: InboxItem) {
    // A null option sends nothing, so backing out of the chooser leaves the decision unanswered.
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
    // The Menu supplies the click handler that the row uses as its onClick, while the primary tap
    // answers the ask.
    Menu(actions) { onClick -> decisionAskRow(ask, resources, focusTaskId, onAnswer, onClick) }
}

@Composable
private fun decisionAskRow(
    ask: DecisionAsk,
    resources: Resources,
    focusTaskId: String?,
    onAnswer: (DecisionAsk) -> Unit,
    onClick: () -> Unit,
) {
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
    // The caller must pass an InboxTaskItem. True accepts the proposal and false rejects it, both
    // through the same store call.
    tasks.decideProposal(item as InboxTaskItem, true)
}

private fun rejectProposal(tasks: WorkStore, item: InboxItem) {
    tasks.decideProposal(item as InboxTaskItem, false)
}

/// Replies to an invitation item.
private fun acceptInvitation(calendar: WorkStore, item: InboxItem) {
    // The caller must pass an InboxInvitationItem, or the cast throws. The three reply helpers
    // differ only in the reply sent.
    calendar.respond(item as InboxInvitationItem, CalendarEventReply.ACCEPTED)
}

private fun tentativeInvitation(calendar: WorkStore, item: InboxItem) {
    calendar.respond(item as InboxInvitationItem, CalendarEventReply.TENTATIVE)
}

private fun declineInvitation(calendar: WorkStore, item: InboxItem) {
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
    // The caller must pass an InboxForwardedItem, and the same applies to discardForwardedItem.
    tasks.addForwarded(item as InboxForwardedItem)
}

private fun discardForwardedItem(tasks: WorkStore, item: InboxItem) {
    tasks.discardForwarded(item as InboxForwardedItem)
}

/// Dismisses a follow-up item.
private fun dismissFollowUpItem(tasks: WorkStore, item: InboxItem) {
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
    // This cast also narrows item for the openFollowUp call below, so it has to stay ahead of that
    // lambda. It throws if the item is not a follow-up. The row's plain click dismisses it.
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
    // The cast throws for anything but a booking item. Only the key reaches the store.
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
    WorkSidebarRow(
        icon = Icons.Filled.EventAvailable,
        title = (item as InboxBookingItem).booking.guestName,
        context = timeText,
        onPrimaryClick = { openBookingEvent(linkRef, onKeep, workspace) },
        accessibilityLabel = linkRef?.let {
            // This reads item.booking without a cast because the cast in the title above has
            // already narrowed item; moving that cast below this line breaks it. With no linkRef
            // the row gets no accessibility label at all.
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
    // The link is encoded before it goes into the path. With no link and no onKeep, a tap does
    // nothing.
    if (linkRef != null) {
        inboxRowCalendar(workspace, "/calendar/event/${WorkRoute.encode(linkRef)}")
    } else {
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
    // With no subject and no onDismiss, a primary tap does nothing.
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
    // The cast narrows item for the commercialRowMenu call on the next line as well. Any other
    // item type throws here.
    Menu(commercialInboxMenu(resources, commercialState, (item as InboxCommercialItem).key, ref, doors.openSubject)) {
        onClick -> commercialRowMenu(item, title, timeText, doors, ref, onClick)
    }
}
