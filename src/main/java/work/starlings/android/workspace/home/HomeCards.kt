/*
 * Builds the home screen cards in Compose: a clock and date hero, a room card with a copyable
 * link, upcoming public events, quick notes with an inline composer, and the inbox, work,
 * commercial and recent module cards. Cards take their lists, flags and callbacks as parameters
 * and report taps back through those callbacks, so no data is changed here. UI state lives in
 * remember or rememberSaveable inside the composable that owns it: the copied flag, the composer
 * flag, the draft, the notes page and each row's menu. The quick notes card passes its state
 * holders down, so its content reads and writes the same saveable values. State read from outside
 * the parameters comes from Workspaces.active for the room link and from
 * LaunchAction.pendingQuickNote, which the quick notes card reads and resets to open its composer.
 */
package work.starlings.android.workspace.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import work.starlings.android.Workspaces
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.OwnerRoomConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material3.Icon
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import work.starlings.android.R
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.HomeCardLabel
import work.starlings.android.ui.StarlingsPalette
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.delay
import work.starlings.android.HomeLayout
import work.starlings.android.api.PublicEvent
import androidx.compose.material.icons.outlined.Campaign
import work.starlings.android.ui.CompactMark
import work.starlings.android.ui.homeRow
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.widgets.LaunchAction
import work.starlings.contracts.QuickNote
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.TaskAlt
import work.starlings.android.CalendarValues
import work.starlings.android.SearchRow
import work.starlings.android.ui.BorderedButton
import work.starlings.android.workspace.work.LocalKindNames
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CommercialSummary
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem

/**
 * Shows a centered clock above the date. nowMs is the only time input, so the caller controls both
 * the time shown and how often it changes.
 */
@Composable
internal fun HomeHero(nowMs: Long, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val palette = Starlings.colors
    // Converts the epoch milliseconds to a calendar date in the device's current zone, so the date
    // line changes at local midnight rather than UTC midnight. Only the date line uses this value;
    // HomeClock.time gets the raw millis.
    val today = Instant.ofEpochMilli(nowMs).atZone(ZoneId.systemDefault()).toLocalDate()
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            HomeClock.time(nowMs),
            color = palette.primary,
            style = StarlingsType.largeTitle.copy(
                fontSize = 56.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 64.sp,
            ),
        )
        Text(
            HomeText.homeDate(context = context, date = today),
            color = palette.secondary,
            style = StarlingsType.subheadline.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Builds the public room URL from the active workspace's origin. trimEnd removes every trailing
 * slash, so an origin ending in one or more slashes still gives a single slash before room. The
 * slug is inserted as given, with no encoding.
 */
internal fun roomLink(slug: String): String =
    "${Workspaces.active.publicOrigin.trimEnd('/')}/room/$slug"

/**
 * The placeholder shows only while loading and no room is known yet; once a room exists it is
 * shown even if loading is still true. ownerEmail is passed as the roomName argument, which fills
 * the no-room-mapped message, and unmapped becomes noRoom.
 */
@Composable
internal fun RoomCard(
    room: OwnerRoomConfiguration?,
    loading: Boolean,
    unmapped: Boolean,
    ownerEmail: String,
    onStart: () -> Unit,
    open: Boolean = false,
) {
    val palette = Starlings.colors
    StarlingsCard {
        RoomCardContent(palette, loading && room == null, room, open, onStart, unmapped, ownerEmail)
    }
}

/**
 * Picks one of four states in this order: placeholder, configured room, no room mapped, or error.
 * The error branch is reached when there is no placeholder, no configuration and noRoom is false.
 * showOpenLine adds the room-open notice only in the room and error branches.
 */
@Composable
private fun ColumnScope.RoomCardContent(
    palette: StarlingsPalette,
    placeholder: Boolean,
    configuration: OwnerRoomConfiguration?,
    showOpenLine: Boolean,
    onStart: () -> Unit,
    noRoom: Boolean,
    roomName: String,
) {
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            HomeCardLabel(stringResource(R.string.home_room))
            if (placeholder) {
                // Placeholder bar, hidden from accessibility services.
                Box(
                    Modifier
                        .padding(vertical = 4.dp)
                        .width(140.dp)
                        .heightIn(min = 20.dp)
                        .background(palette.border, CircleShape)
                        .clearAndSetSemantics { },
                )
            } else if (configuration != null) {
                Text(
                    configuration.slug,
                    style = StarlingsType.title2.copy(fontWeight = FontWeight.Bold),
                    color = palette.primary,
                )
                // The link row copies the full URL built by roomLink, not the bare slug shown
                // above it.
                RoomLinkButton(roomLink(configuration.slug))
                if (showOpenLine) RoomOpenLine()
                // Start is offered only when a configuration exists. The callback takes no room
                // data, so the caller must already know which room to start.
                FilledButton(
                    stringResource(R.string.host_start_room),
                    onStart,
                    Modifier.padding(top = 6.dp),
                )
            } else if (noRoom) {
                Text(
                    stringResource(R.string.home_no_room),
                    style = StarlingsType.title2.copy(fontWeight = FontWeight.Bold),
                    color = palette.primary,
                )
                // The format argument is the owner email that RoomCard passes in as roomName.
                Text(
                    stringResource(R.string.home_no_room_mapped, roomName),
                    style = StarlingsType.subheadline,
                    color = palette.secondary,
                )
            } else {
                Text(
                    stringResource(R.string.home_room_error),
                    style = StarlingsType.body,
                    color = palette.secondary,
                )
                if (showOpenLine) RoomOpenLine()
            }
        }
        // Decorative icon with a null description, so screen readers skip it.
        Icon(
            Icons.Outlined.Devices,
            null,
            modifier = Modifier.size(26.dp),
            tint = palette.secondary,
        )
    }
}

@Composable
private fun RoomOpenLine() {
    Text(
        stringResource(R.string.home_room_open),
        modifier = Modifier.padding(top = 6.dp),
        style = StarlingsType.subheadline,
        color = Starlings.colors.secondary,
    )
}

/** Shows the room link; tapping copies it to the clipboard and briefly confirms the copy. */
@Composable
private fun RoomLinkButton(link: String) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // Plain remember, not saveable: the confirmation goes back to the link after rotation or when
    // the row leaves composition.
    var copied by remember { mutableStateOf(false) }
    // Restarts whenever copied changes. After a copy it waits 1200 ms and flips back; that
    // restarts the effect once more with false, which does nothing. A second tap during the wait
    // sets true again, which is no change, so the timer keeps counting from the first tap.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1200)
            copied = false
        }
    }
    // The node's spoken description follows the same flag, so it switches to the confirmation text
    // right after a copy.
    val label = stringResource(if (copied) R.string.home_copied else R.string.home_copy_room_link)
    Row(
        modifier = Modifier
            .clickable(role = Role.Button) {
                copy(context, link)
                copied = true
            }
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
                onClick {
                    copy(context, link)
                    copied = true
                    true
                }
            }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // MiddleEllipsis keeps both the start and the end of a long link visible. weight with fill
        // set to false lets the text shrink to leave room for the icon without stretching a short
        // link.
        Text(
            text = if (copied) stringResource(R.string.home_copied) else link,
            style = StarlingsType.caption,
            color = colors.secondary,
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
            softWrap = false,
            modifier = Modifier.weight(1f, fill = false),
        )
        Icon(
            imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
            contentDescription = null,
            tint = colors.accent,
            modifier = Modifier.size(14.dp),
        )
    }
}

private fun copy(
    context: Context,
    text: String,
) {
    // getSystemService may return null. The copy is then skipped with no error, and the caller
    // still sets the copied flag.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    // The first argument is the clip's label, not the copied text.
    clipboard.setPrimaryClip(ClipData.newPlainText("room", text))
}

/** The next public calendar events, up to the configured row count (three by default). */
@Composable
fun EventsCard(
    events: List<PublicEvent>,
    nowMs: Long,
    open: (String) -> Unit,
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // The row count comes from the layout definition for the events module, and null falls back to
    // 3. The value goes into List.take, which throws on a negative count, so the definition must
    // give zero or more.
    val show = HomeLayout.definition("events").rows ?: 3
    StarlingsCard { eventsCardContent(events, show, colors, context, nowMs, open) }
}

@Composable
private fun ColumnScope.eventsCardContent(
    list: List<PublicEvent>,
    shownCount: Int,
    palette: StarlingsPalette,
    context: Context,
    now: Long,
    onOpenUrl: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HomeCardLabel(stringResource(R.string.home_events))
        // Only the first shownCount events get rows, in the order given. There is no sorting or
        // date filtering here.
        list.take(shownCount).forEach { event ->
            val schedule = HomeText.eventSchedule(context, event, now)
            // An empty signup URL is treated like a missing one, so that event gets a row with no
            // tap action and no button role.
            val url = event.signupUrl?.takeUnless(String::isEmpty)
            val openLabel = stringResource(R.string.home_opens_event_page)
            // Remembered per url and callback, so the click lambda stays the same object across
            // recompositions. It ignores taps when url is null, and the trailing Unit gives the
            // lambda the type () -> Unit.
            val onClick = remember(url, onOpenUrl) {
                {
                    url?.let(onOpenUrl)
                    Unit
                }
            }
            val rowModifier = Modifier
                .homeRowClickable(url != null, onClick)
                .clearAndSetSemantics {
                    // Screen readers hear the title and schedule joined by a comma, with empty
                    // parts dropped, so an event with an empty schedule is read as its title
                    // alone.
                    contentDescription = listOf(event.title, schedule)
                        .filter(String::isNotEmpty)
                        .joinToString(", ")
                    // Role and click action are set only for events with a URL. Events without one
                    // are read as plain text with no action.
                    url?.let {
                        role = Role.Button
                        onClick(openLabel) {
                            onOpenUrl(it)
                            true
                        }
                    }
                }

            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CompactMark(
                    icon = Icons.Outlined.Campaign,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        text = event.title,
                        style = StarlingsType.headline,
                        color = palette.primary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (schedule.isNotEmpty()) {
                        Text(
                            text = schedule,
                            style = StarlingsType.caption,
                            color = palette.secondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // Counts the events left out. For example, seven events with three shown passes 4 to the
        // home_and_more string.
        if (list.size > shownCount) {
            Text(
                text = stringResource(R.string.home_and_more, list.size - shownCount),
                style = StarlingsType.caption,
                color = palette.secondary,
            )
        }
    }
}

/**
 * When disabled, the row gets only the homeRow styling and no click handling. When enabled,
 * clickable comes before homeRow in the chain.
 */
@Composable
private fun Modifier.homeRowClickable(
    enabled: Boolean,
    onClick: () -> Unit,
): Modifier = (if (enabled) clickable(onClick = onClick) else this).homeRow(Starlings.colors.elevated)

@Composable
fun QuickNotesCard(
    notes: List<QuickNote>,
    saving: Boolean,
    error: String?,
    nowMs: Long,
    create: suspend (String) -> Boolean,
    delete: (QuickNote) -> Unit,
    edit: (QuickNote) -> Unit,
    fileNote: (QuickNote) -> Unit,
) {
    val t = Starlings.colors
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the composer flag, the draft and the page across configuration
    // changes. The raw state objects are kept, not only the delegates, so they can be handed to
    // the content composable, which writes them directly.
    val expandedState = rememberSaveable { mutableStateOf(false) }
    var expanded by expandedState
    val textState = rememberSaveable { mutableStateOf("") }
    var text by textState
    val pageState = rememberSaveable { mutableIntStateOf(1) }
    val page by pageState

    // The header number, the paging and the fold control are all based on the open notes from
    // HomeFeed, not on the raw list.
    val openItems = HomeFeed.openNotes(notes)
    // Each page shows five more open notes.
    val visibleItems = openItems.take(page * 5)
    // Example: 12 open notes on page 1 show 5 and hide 7; page 2 shows 10 and hides 2; page 3
    // shows all 12 and hides 0. take never returns more than the list holds, so this is never
    // negative.
    val hiddenCount = openItems.size - visibleItems.size

    // Submitting is blocked for empty or whitespace-only drafts and while the caller reports a
    // save in progress.
    val canSave = text.isNotBlank() && !saving
    val focusRequester = remember { FocusRequester() }
    val view = LocalView.current
    // The error haptic is driven by the error parameter through HapticWhenSet. The success haptic
    // is played directly inside save below.
    HapticWhenSet(Haptic.ERROR, error)
    // Keyed on canSave so the guard inside sees the current value. The draft is not a key because
    // the text delegate is read when the coroutine runs, so the latest draft is sent. If create
    // returns true, the draft is cleared and the composer closes. If it returns false, both stay
    // as they are, so the user can edit and retry.
    val save = remember(canSave, scope, create, view) {
        {
            if (canSave) {
                scope.launch {
                    val saved = create(text)
                    if (saved) {
                        text = ""
                        expanded = false
                        Haptic.SUCCESS.play(view)
                    }
                }
                Unit
            }
        }
    }

    // Focuses the text field when the composer opens. runCatching swallows any failure from
    // requestFocus, such as a field that is not attached yet, and the composer then stays open
    // without focus.
    LaunchedEffect(expanded) { if (expanded) runCatching { focusRequester.requestFocus() } }

    // A flag shared with code outside this card. collectAsStateWithLifecycle collects it only
    // while the lifecycle is at least STARTED.
    val pendingQuickNote by LaunchAction.pendingQuickNote.collectAsStateWithLifecycle()
    // Consumes the flag: it is reset to false before the composer opens, so one request opens it
    // once. The effect then runs again with false and does nothing.
    LaunchedEffect(pendingQuickNote) {
        if (pendingQuickNote) {
            LaunchAction.pendingQuickNote.value = false
            expanded = true
        }
    }

    // The composer flag, draft and page are passed down as state objects, not values, so writes in
    // the content land in the same saveable state read here.
    StarlingsCard {
        QuickNotesCardContent(
            saving = saving,
            palette = t,
            error = error,
            visibleNotes = visibleItems,
            hiddenCount = hiddenCount,
            foldState = pageState,
            notes = openItems,
            composingState = expandedState,
            focusRequester = focusRequester,
            onSubmit = save,
            draftState = textState,
            canSubmit = canSave,
            now = nowMs,
            onFileNote = fileNote,
            onEditNote = edit,
            onDeleteNote = delete,
        )
    }
}

// Content of the quick notes card: the header with its count and add control, the note input row,
// the visible notes and the fold control.
@Composable
private fun ColumnScope.QuickNotesCardContent(
    saving: Boolean,
    palette: StarlingsPalette,
    error: String?,
    visibleNotes: List<QuickNote>,
    hiddenCount: Int,
    foldState: MutableIntState,
    notes: List<QuickNote>,
    composingState: MutableState<Boolean>,
    focusRequester: FocusRequester,
    onSubmit: () -> Unit,
    draftState: MutableState<String>,
    canSubmit: Boolean,
    now: Long,
    onFileNote: (QuickNote) -> Unit,
    onEditNote: (QuickNote) -> Unit,
    onDeleteNote: (QuickNote) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HomeCardLabel(stringResource(R.string.home_quick_notes))
            Spacer(Modifier.weight(1f))
            // The count is the number of all open notes, not just the visible page. It is hidden
            // when there are none.
            if (notes.isNotEmpty()) {
                Text(
                    notes.size.toString(),
                    color = palette.primary,
                    style = StarlingsType.caption.copy(fontWeight = FontWeight.Bold),
                )
            }
            // The header add button is hidden while the composer is open. It only opens the
            // composer and never saves.
            if (!composingState.value) {
                val addLabel = stringResource(R.string.home_add_note)
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(32.dp)
                        .clickable(role = Role.Button) { composingState.value = true }
                        .clearAndSetSemantics {
                            contentDescription = addLabel
                            role = Role.Button
                            onClick {
                                composingState.value = true
                                true
                            }
                        },
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null, tint = palette.secondary)
                }
            }
        }
        // The input row and the error line exist only while composing, so an error passed in is
        // not shown once the composer is closed.
        if (composingState.value) {
            val noteLabel = stringResource(R.string.home_note)
            // The send button's spoken label switches to the saving text while a save runs.
            val submitLabel = stringResource(if (saving) R.string.home_saving else R.string.home_add_note)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.field, RoundedCornerShape(24.dp))
                    .padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The draft lives in the hoisted saveable state, so typed text survives rotation.
                // The semantics give the field the note label in place of its own. The Done key
                // calls onSubmit, which checks canSave itself, so Done on a blank draft does
                // nothing. The field grows up to six lines.
                BasicTextField(
                    value = draftState.value,
                    onValueChange = { draftState.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 4.dp)
                        .focusRequester(focusRequester)
                        .clearAndSetSemantics { contentDescription = noteLabel },
                    textStyle = StarlingsType.body.copy(color = palette.primary),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                    maxLines = 6,
                    cursorBrush = SolidColor(palette.accent),
                    decorationBox = { inner ->
                        if (draftState.value.isEmpty()) {
                            // The placeholder is drawn before inner, so the cursor and typed text
                            // sit on top of it. It disappears as soon as the draft has any
                            // character, even a space.
                            Text(
                                stringResource(R.string.home_note_placeholder),
                                color = palette.secondary.copy(alpha = 0.70f),
                                style = StarlingsType.body,
                            )
                        }
                        inner()
                    },
                )
                // Dimmed to 40 percent and not clickable when canSubmit is false. The
                // accessibility click action is added only when it is true, so screen readers are
                // not offered an action that would do nothing.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(26.dp)
                        .alpha(if (canSubmit) 1f else 0.4f)
                        .background(palette.accent, CircleShape)
                        .clickable(enabled = canSubmit, role = Role.Button) { onSubmit() }
                        .clearAndSetSemantics {
                            contentDescription = submitLabel
                            role = Role.Button
                            if (canSubmit) {
                                onClick {
                                    onSubmit()
                                    true
                                }
                            }
                        },
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = palette.accentInk,
                    )
                }
            }
            // Shown under the input. The same error value also triggers the error haptic in
            // QuickNotesCard.
            error?.let {
                Text(it, color = palette.danger, style = StarlingsType.caption)
            }
        }
        // forEach gives no key, so each NoteRow's remembered menu flag belongs to its position in
        // the list, not to a particular note.
        visibleNotes.forEach { note ->
            NoteRow(note, now, onDeleteNote, onEditNote, onFileNote)
        }
        // While notes are hidden, see more adds one page. Once everything fits and more than the
        // first page is open, show fewer returns to page 1. For example, page 3 with only 4 open
        // notes left shows all 4, hides none, and offers show fewer.
        if (hiddenCount > 0) {
            FoldButton(stringResource(R.string.home_see_more, hiddenCount)) {
                foldState.intValue = foldState.intValue + 1
            }
        } else if (foldState.intValue > 1) {
            FoldButton(stringResource(R.string.home_show_fewer)) {
                foldState.intValue = 1
            }
        }
    }
}

// Inner box of the quick notes card: draws a prompt while the note is empty,
// then the supplied content.
@Composable
private fun quickNotesBox(
    palette: StarlingsPalette,
    notes: MutableState<String>,
    content: @Composable () -> Unit,
) {
    // The prompt is composed before content, so content is drawn over it in the same top-start
    // corner.
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        if (notes.value.isEmpty()) {
            Text(
                stringResource(R.string.home_note_prompt),
                color = palette.secondary.copy(alpha = 0.70f),
                style = StarlingsType.body,
            )
        }
        content()
    }
}

// A quick note row: tap edits the note, long-press opens a menu with the other actions.
@Composable
private fun NoteRow(
    note: QuickNote,
    nowMs: Long,
    delete: (QuickNote) -> Unit,
    edit: (QuickNote) -> Unit,
    fileNote: (QuickNote) -> Unit,
) {
    val colors = Starlings.colors
    // The menu flag belongs to each row and is not saveable, so an open menu closes on rotation.
    var menuShown by remember { mutableStateOf(false) }
    // Age text comes from HomeText. When it is empty, both the visible age line and the spoken
    // suffix are left out.
    val age = HomeText.noteAge(note.createdAt, nowMs)
    val delete_action = stringResource(R.string.home_delete)
    val edit_action = stringResource(R.string.home_edit_note)
    val file_action = stringResource(R.string.home_file_note)

    // The Box holds the row and its DropdownMenu together, so the menu is anchored to this row.
    Box {
        Row(
            modifier =
                Modifier
                    .homeRow(colors.elevated)
                    .pointerInput(note, edit) {
                        // Keyed on note and edit, so the gesture handler restarts when either
                        // changes and never acts on an old note or callback. A long press opens
                        // the menu, and a tap goes straight to edit.
                        detectTapGestures(onLongPress = { menuShown = true }, onTap = { edit(note) })
                    }
                    // Screen readers get one node with the row's actions as custom actions.
                    .clearAndSetSemantics {
                        // The description is the body, followed by a comma and the age when there
                        // is one. The node gets no click action, so the edit that a tap triggers
                        // is offered to screen readers only as the first custom action.
                        contentDescription = if (age.isEmpty()) note.body else "${note.body}, $age"
                        customActions =
                            listOf(
                                CustomAccessibilityAction(edit_action) {
                                    edit(note)
                                    true
                                },
                                CustomAccessibilityAction(file_action) {
                                    fileNote(note)
                                    true
                                },
                                CustomAccessibilityAction(delete_action) {
                                    delete(note)
                                    true
                                },
                            )
                    },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CompactMark(Icons.Outlined.Edit)
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
                Text(
                    text = note.body,
                    style = StarlingsType.body,
                    color = colors.primary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                if (age.isNotEmpty()) {
                    Text(
                        text = age,
                        style = StarlingsType.caption,
                        color = colors.secondary,
                        maxLines = 1,
                    )
                }
            }
        }

        // Each item closes the menu before running its action. The edit item uses the same string
        // resource as edit_action.
        DropdownMenu(
            expanded = menuShown,
            onDismissRequest = { menuShown = false },
            containerColor = colors.elevated,
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.home_edit_note), color = colors.primary) },
                onClick = {
                    menuShown = false
                    edit(note)
                },
            )
            DropdownMenuItem(
                text = { Text(file_action, color = colors.primary) },
                onClick = {
                    menuShown = false
                    fileNote(note)
                },
            )
            DropdownMenuItem(
                text = { Text(delete_action, color = colors.primary) },
                onClick = {
                    menuShown = false
                    delete(note)
                },
            )
        }
    }
}

// Helpers for a quick note row: its edit, move and delete menu items and their
// semantics, a small fold button, and the state accessors used by the quick
// notes card.

private fun isNoteEditMenuOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the menu flag. noteRowMenuItems calls it with false before each action.
 */
private fun setNoteEditMenuOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

// Exposes the row as one button whose description joins the note body and the
// secondary text, with move and delete as custom accessibility actions.
private fun noteRowSemantics(
    note: QuickNote,
    secondary: String,
    clickLabel: String,
    moveLabel: String,
    deleteLabel: String,
    onOpen: (QuickNote) -> Unit,
    onMove: (QuickNote) -> Unit,
    onDelete: (QuickNote) -> Unit,
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = listOf(
        note.body,
        secondary,
    )
        .filter { it.isNotEmpty() }
        .joinToString(", ")
    role = Role.Button
    onClick(label = clickLabel) {
        // The default click opens the note under clickLabel. Each handler returns true to tell the
        // accessibility service the action was handled.
        onOpen(note)
        true
    }
    customActions = listOf(
        CustomAccessibilityAction(moveLabel) {
            // Move and delete are offered as custom actions, move first, in addition to the
            // default click.
            onMove(note)
            true
        },
        CustomAccessibilityAction(deleteLabel) {
            onDelete(note)
            true
        },
    )
}

/**
 * Declared on ColumnScope so it can be called inside a DropdownMenu's content. Each item closes
 * the menu through setNoteEditMenuOpen before invoking its callback. Delete uses the danger color
 * for both its text and icon.
 */
@Composable
private fun ColumnScope.noteRowMenuItems(
    onEdit: (QuickNote) -> Unit,
    note: QuickNote,
    onMove: (QuickNote) -> Unit,
    onDelete: (QuickNote) -> Unit,
    palette: StarlingsPalette,
    menuOpen: MutableState<Boolean>,
    moveLabel: String,
    deleteLabel: String,
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.home_edit), color = palette.primary) },
        onClick = {
            setNoteEditMenuOpen(menuOpen, false)
            onEdit(note)
        },
        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null, tint = palette.primary) },
    )
    DropdownMenuItem(
        text = {
            Text(
                text = moveLabel,
                color = palette.primary,
            )
        },
        onClick = {
            setNoteEditMenuOpen(menuOpen, false)
            onMove(note)
        },
        leadingIcon = {
            Icon(
                Icons.Outlined.MoveToInbox,
                contentDescription = null,
                tint = palette.primary,
            )
        },
    )
    DropdownMenuItem(
        text = { Text(deleteLabel, color = palette.danger) },
        onClick = {
            setNoteEditMenuOpen(menuOpen, false)
            onDelete(note)
        },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null, tint = palette.danger) },
    )
}

/**
 * A full-width text button, used to page the notes and to open the work list. The whole width is
 * the touch target.
 */
@Composable
private fun FoldButton(
    title: String,
    onClick: () -> Unit,
) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick, role = Role.Button)
            .padding(vertical = 4.dp),
        color = Starlings.colors.secondary,
        style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start),
    )
}

/**
 * Direct setter for a string state holder, the same kind that QuickNotesCard passes down as
 * draftState.
 */
private fun setQuickNotesText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * No range check. A page below 1 would make take(page * 5) get zero or a negative count, and take
 * throws on a negative one.
 */
private fun setQuickNotesIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * Reads the current value of a read-only Boolean state.
 */
private fun quickNotesFlag(state: State<Boolean>): Boolean {
    return state.value
}

/** One row of the module cards below: a mark, a title over an optional detail line, an optional
 *  trailing text, and the whole row opening [onClick]. */
@Composable
private fun ModuleRow(
    icon: ImageVector,
    title: String,
    detail: String?,
    onClick: () -> Unit,
    square: Boolean = true,
    trailing: String? = null,
    trailingColor: Color = Starlings.colors.secondary,
) {
    val colors = Starlings.colors
    // clickable comes first in the chain, so the whole styled row is the touch target and is
    // announced as a button.
    Row(
        Modifier.clickable(role = Role.Button, onClick = onClick).homeRow(colors.elevated),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // square maps to round = !square, so callers pass square = false for a round mark.
        CompactMark(icon, round = !square)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = StarlingsType.headline, color = colors.primary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The detail line is skipped for both null and empty strings.
            detail?.takeIf(String::isNotEmpty)?.let {
                Text(it, style = StarlingsType.caption, color = colors.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The trailing text takes its color from the caller. The default is read from
        // Starlings.colors when ModuleRow is called.
        trailing?.let { Text(it, style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold), color = trailingColor) }
    }
}

/** The "messages" module: what needs me, pinned invitations and decisions first, up to the
 *  module's row cap; invitations are answered and forwarded invitations filed from their row. */
@Composable
internal fun InboxCard(
    items: List<InboxItem>,
    calendar: List<CalendarEventWire>,
    nowMs: Long,
    answeringKey: String?,
    rosterName: (String) -> String?,
    open: (String) -> Unit,
    respond: (InboxInvitationItem, CalendarEventReply) -> Unit,
    answerForwarded: (InboxForwardedItem, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // Rows come ordered from HomeInbox.rows. The header counts all of them, but only HomeInbox.cap
    // rows are drawn, so the count can be larger than the number of visible rows.
    val rows = HomeInbox.rows(items)
    StarlingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HomeCardLabel(stringResource(R.string.home_inbox))
                Spacer(Modifier.weight(1f))
                // The singular string is used for exactly one row. Any other count, including
                // zero, uses the plural string with the number.
                Text(
                    if (rows.size == 1) stringResource(R.string.home_new_one) else stringResource(R.string.home_new_many, rows.size),
                    style = StarlingsType.caption, color = colors.secondary,
                )
            }
            // Threads open their own link and get a round mark. Other items use
            // HomeInbox.squareMark to choose the mark shape.
            rows.take(HomeInbox.cap).forEach { row ->
                when (row) {
                    is HomeInbox.Row.Thread -> ModuleRow(
                        Icons.Outlined.Forum, HomeWorkText.threadLabel(context, row.thread),
                        HomeWorkText.threadPreview(row.thread, rosterName), { open(HomeLinks.thread(row.thread)) }, square = false,
                    )
                    is HomeInbox.Row.Item -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        val item = row.item
                        ModuleRow(
                            Icons.Outlined.Inbox, HomeWorkText.title(context, item), HomeWorkText.detail(context, item, nowMs),
                            { open(HomeLinks.inboxItem(item)) }, square = HomeInbox.squareMark(item),
                        )
                        // Any non-null answeringKey disables every answer button in the card, not
                        // only the row being answered, for as long as the caller reports an answer
                        // in progress.
                        val enabled = answeringKey == null
                        if (item is InboxInvitationItem) {
                            // The invitation's event is checked against the whole calendar list
                            // passed in. When CalendarConflicts.line returns null, no conflict
                            // line is drawn.
                            val conflicts = CalendarConflicts.conflicts(
                                CalendarConflicts.Event.of(item.event), calendar.map(CalendarConflicts.Event::of),
                            )
                            CalendarConflicts.line(context, conflicts)?.let {
                                Text(it, style = StarlingsType.caption, color = colors.danger)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // One button per configured RSVP answer, in that order. Each
                                // answer's response must equal the value of some
                                // CalendarEventReply entry, because first throws
                                // NoSuchElementException when none matches.
                                CalendarValues.rsvpAnswers.forEach { answer ->
                                    val reply = CalendarEventReply.entries.first { it.value == answer.response }
                                    BorderedButton(answer.title, { respond(item, reply) }, enabled = enabled)
                                }
                            }
                        }
                        // Forwarded items pass true to add the event to the calendar and false to
                        // dismiss it.
                        if (item is InboxForwardedItem) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                BorderedButton(stringResource(R.string.work_add_to_calendar), { answerForwarded(item, true) }, enabled = enabled)
                                BorderedButton(stringResource(R.string.home_dismiss), { answerForwarded(item, false) }, enabled = enabled)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The "work" module: late and due-today counts, then my tasks and issues up to the row cap. */
@Composable
internal fun MineCard(mine: HomeMine, open: (String) -> Unit) {
    val context = LocalContext.current
    val colors = Starlings.colors
    StarlingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            HomeCardLabel(stringResource(R.string.home_mine))
            // The summary line is omitted when mineSummary returns null.
            HomeWorkText.mineSummary(context, mine)?.let { Text(it, style = StarlingsType.subheadline, color = colors.secondary) }
            // Shows up to HomeMine.cap rows. Issues get the bug icon and everything else the task
            // icon, and the trailing time turns to the danger color for late items.
            mine.rows.take(HomeMine.cap).forEach { item ->
                ModuleRow(
                    if (HomeMine.isIssue(item)) Icons.Outlined.BugReport else Icons.Outlined.TaskAlt,
                    HomeMine.title(item), HomeMine.detail(item), { open(HomeMine.link(item)) },
                    trailing = HomeWorkText.mineWhen(context, mine, item),
                    trailingColor = if (mine.isLate(item)) colors.danger else colors.secondary,
                )
            }
            // Always shown, even when there are no rows, and opens the full list at
            // HomeLinks.MINE.
            FoldButton(stringResource(R.string.home_more_in_work)) { open(HomeLinks.MINE) }
        }
    }
}

/** The "commercial" module: the one-line digest of offers, sales, pipeline and licenses. */
@Composable
internal fun CommercialCard(summary: CommercialSummary) {
    StarlingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            HomeCardLabel(stringResource(R.string.home_commercial))
            // The whole digest is a single text built by HomeWorkText from the summary, using the
            // current context for its strings.
            Text(
                HomeWorkText.commercialSummary(LocalContext.current, summary),
                style = StarlingsType.body, color = Starlings.colors.primary,
            )
        }
    }
}

/** The "recent" module: starred items, then the recently opened ones, each opening its door. */
@Composable
internal fun QuickAccessCard(rows: List<SearchRow>, starred: List<SearchRow>, open: (SearchRow) -> Unit) {
    val context = LocalContext.current
    val names = LocalKindNames.current
    // Only the keys of starred are used. A set makes the check for each row constant time, and
    // starred entries are not drawn on their own; they only give matching rows a filled star.
    val starredKeys = starred.map { it.key }.toSet()
    StarlingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            HomeCardLabel(stringResource(R.string.home_quick_access))
            // All rows are drawn in the given order with no cap here. The detail line is the kind
            // label from HomeWorkText, looked up in the LocalKindNames table.
            rows.forEach { row ->
                ModuleRow(
                    if (row.key in starredKeys) Icons.Filled.Star else Icons.Outlined.History,
                    row.title, HomeWorkText.typeLabel(context, names, row), { open(row) },
                )
            }
        }
    }
}
