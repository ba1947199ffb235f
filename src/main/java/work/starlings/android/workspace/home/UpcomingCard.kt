/*
 * Renders the home screen's upcoming-events card from a precomputed plan and the raw calendar
 * events it refers to. UpcomingCard resolves the plan's focus, hero and remaining-today entries
 * against the raw list. It then shows a focus row (or a connect prompt, or a fallback message),
 * the hero rows, and a collapsible list of the rest of today. Each UpcomingRow works out join
 * eligibility, schedule and countdown text, and offers open, join and demote through tap,
 * long-press menu and accessibility actions. GuestStack shows the focus event's attendees and
 * copies their emails to the clipboard; every other action goes up through the callbacks.
 */
package work.starlings.android.workspace.home

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.ArrowCircleDown
import androidx.compose.material.icons.outlined.ArrowCircleUp
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import work.starlings.android.R
import work.starlings.android.Upcoming
import work.starlings.android.UpcomingPlan
import work.starlings.android.UpcomingTier
import work.starlings.android.ui.AttendeeStack
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.CompactMark
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.HomeCardLabel
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.homeRow
import work.starlings.android.workspace.home.HomeFeed.JoinTarget
import work.starlings.contracts.CalendarAttendeeWire
import work.starlings.contracts.CalendarEventWire

/** The "Upcoming" HomeCard body + its rows. */
@Composable
internal fun UpcomingCard(
    plan: UpcomingPlan,
    raw: List<CalendarEventWire>,
    nowMs: Long,
    ownSlug: String,
    unavailable: Boolean,
    notConnected: Boolean,
    connecting: Boolean,
    connectError: String?,
    onConnect: () -> Unit,
    onJoin: (JoinTarget) -> Unit,
    onDemote: (CalendarEventWire, Boolean) -> Unit,
    onOpen: (CalendarEventWire) -> Unit,
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // rememberSaveable keeps the see-rest toggle across configuration changes. It is one flag for
    // the whole card, not one per row.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The focus event is found by matching plan.focus.id in raw. If no raw event has that id,
    // focusWire is null and the card falls through to the connect prompt or message branch, even
    // though plan.focus is set.
    val focusWire = plan.focus?.let { f -> raw.firstOrNull { it.id == f.id } }
    // Hero and remaining rows are both built from the plan's entries and the raw wire list by
    // HomeFeed.rows, so each row renders a CalendarEventWire.
    val hero = HomeFeed.rows(plan.homeRows, raw)
    val rest = HomeFeed.rows(plan.remainingToday, raw)

    StarlingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            HomeCardLabel(HomeText.heroLabel(context, plan))
            // Branch order matters: a resolved focus event is shown even when notConnected is
            // true. Connection state only decides the view when there is no focus, and unavailable
            // only picks which message text appears.
            when {
                // Only the focus row gets schedule context, a Join button and the guest stack. Its
                // countdown is off for all-day events, and hidesCountdownWhenJoinable drops it
                // once joining is possible, so the button replaces it.
                focusWire != null -> UpcomingRow(
                    e = focusWire,
                    nowMs = nowMs,
                    ownSlug = ownSlug,
                    showsCountdown = !focusWire.allDay,
                    withContext = true,
                    hidesCountdownWhenJoinable = true,
                    showsJoinButton = true,
                    onJoin = onJoin,
                    onDemote = onDemote,
                    onOpen = onOpen,
                    guests = HomeFeed.guests(focusWire),
                )
                notConnected -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // While connecting, the button is disabled and relabelled, so onConnect cannot
                    // be fired again until the flag clears.
                    BorderedButton(
                        text = stringResource(if (connecting) R.string.cal_connecting else R.string.cal_connect_google),
                        onClick = onConnect,
                        enabled = !connecting,
                        leadingIcon = Icons.Outlined.EditCalendar,
                    )
                    // The error line appears only while connectError is non-null, under the
                    // connect button.
                    connectError?.let {
                        Text(it, style = StarlingsType.subheadline, color = colors.secondary)
                    }
                }
                else -> Text(
                    if (unavailable) stringResource(R.string.home_calendar_unreachable) else HomeText.closedDay(context, plan),
                    style = StarlingsType.body,
                    color = colors.secondary,
                )
            }
            // Each section draws its divider only when it has rows, so an empty hero or rest list
            // leaves no stray line.
            if (hero.isNotEmpty()) {
                HorizontalDivider(color = colors.border, thickness = 1.dp)
                // A hero row shows a countdown only if it is not all-day and its tier is NOW or
                // TODAY. An id missing from plan.tiers gives null, which matches neither tier, so
                // that row gets no countdown.
                hero.forEach { h ->
                    UpcomingRow(
                        e = h,
                        nowMs = nowMs,
                        ownSlug = ownSlug,
                        showsCountdown = !h.allDay && (plan.tiers[h.id] == UpcomingTier.NOW || plan.tiers[h.id] == UpcomingTier.TODAY),
                        withContext = false,
                        hidesCountdownWhenJoinable = false,
                        showsJoinButton = false,
                        onJoin = onJoin,
                        onDemote = onDemote,
                        onOpen = onOpen,
                        guests = emptyList(),
                    )
                }
            }
            if (rest.isNotEmpty()) {
                HorizontalDivider(color = colors.border, thickness = 1.dp)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The same text acts as the toggle, switching between see-rest and hide-rest
                    // strings. Role.Button makes it announce as a button.
                    Text(
                        text = stringResource(if (expanded) R.string.home_hide_rest else R.string.home_see_rest),
                        modifier = Modifier
                            .clickable(role = Role.Button) { expanded = !expanded }
                            .padding(vertical = 4.dp),
                        style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline),
                        color = colors.secondary,
                    )
                    // Remaining rows are composed only while expanded. Unlike hero rows, their
                    // countdown depends only on allDay, not on tier.
                    if (expanded) {
                        rest.forEach { r ->
                            UpcomingRow(
                                e = r,
                                nowMs = nowMs,
                                ownSlug = ownSlug,
                                showsCountdown = !r.allDay,
                                withContext = false,
                                hidesCountdownWhenJoinable = false,
                                showsJoinButton = false,
                                onJoin = onJoin,
                                onDemote = onDemote,
                                onOpen = onOpen,
                                guests = emptyList(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One event row: whole-row tap → onOpen; hold → join/demote menu; optional Join. */
@Composable
private fun UpcomingRow(
    e: CalendarEventWire,
    nowMs: Long,
    ownSlug: String,
    showsCountdown: Boolean,
    withContext: Boolean,
    hidesCountdownWhenJoinable: Boolean,
    showsJoinButton: Boolean,
    onJoin: (JoinTarget) -> Unit,
    onDemote: (CalendarEventWire, Boolean) -> Unit,
    onOpen: (CalendarEventWire) -> Unit,
    guests: List<CalendarAttendeeWire> = emptyList(),
) {
    val context = LocalContext.current
    val colors = Starlings.colors
    // Plain remember, not rememberSaveable, so an open long-press menu closes on recreation.
    var menuOpen by remember { mutableStateOf(false) }
    // A join target of OwnRoom is treated as no target. Such events get no join menu item, no join
    // accessibility action and no Join button.
    val target = HomeFeed.joinTarget(e, ownSlug).let { if (it == JoinTarget.OwnRoom) null else it }
    val ev = HomeFeed.upcoming(e)
    // Joining needs both a non-null target and Upcoming.canJoin on the converted event at nowMs.
    val canJoin = target != null && Upcoming.canJoin(ev, nowMs)
    val schedule = HomeText.schedule(context, e, nowMs, withContext)
    // Example: the focus row passes showsCountdown=true and hidesCountdownWhenJoinable=true. With
    // canJoin=true, showCountdown becomes false. List rows pass hides=false, so their countdown
    // stays even when joinable.
    val showCountdown = showsCountdown && !(hidesCountdownWhenJoinable && canJoin)
    val countdown = if (showCountdown) HomeText.countdown(context, e, nowMs) else null
    val actionTitle = HomeFeed.actionTitle(e.platform)
    // The label follows the current demoted flag. The same string labels the menu item and the
    // accessibility action, and both call onDemote with the negated flag.
    val hideTitle = stringResource(if (e.demoted) R.string.home_show_in_next else R.string.home_hide_from_next)
    val openHint = stringResource(R.string.home_opens_in_calendar)

    Column(modifier = Modifier.homeRow(colors.elevated), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(e, onOpen) {
                        // pointerInput is keyed on e and onOpen, so the detector restarts when
                        // either changes. Otherwise a tap would call a stale callback with the old
                        // event.
                        detectTapGestures(onTap = { onOpen(e) }, onLongPress = { menuOpen = true })
                    }
                    .clearAndSetSemantics {
                        // clearAndSetSemantics replaces the children's semantics, so the row is
                        // read as one button. The description joins title, schedule (dropped if
                        // empty) and countdown (dropped if null) with commas.
                        contentDescription = listOfNotNull(e.title, schedule.ifEmpty { null }, countdown).joinToString(", ")
                        role = Role.Button
                        // Returning true reports the click as handled. The label tells the user
                        // that activation opens the event in the calendar.
                        onClick(label = openHint) { onOpen(e); true }
                        // The custom actions mirror the long-press menu: join only when a target
                        // exists, and show/hide always.
                        customActions = listOfNotNull(
                            target?.let { t -> CustomAccessibilityAction(label = actionTitle) { onJoin(t); true } },
                            CustomAccessibilityAction(label = hideTitle) { onDemote(e, !e.demoted); true },
                        )
                    },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon marks video meetings; the accent tint marks Starlings rooms, otherwise
                // the secondary colour is used.
                CompactMark(
                    icon = if (HomeFeed.isVideoMeeting(e)) Icons.Filled.Videocam else Icons.Filled.Event,
                    tint = if (HomeFeed.isStarlingsRoom(e)) colors.accentMark else colors.secondary,
                )
                // weight(1f) gives the text column the leftover width, keeping the countdown at
                // the trailing edge. Title and schedule are single-line and ellipsized.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(e.title, style = StarlingsType.headline, color = colors.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (schedule.isNotEmpty()) {
                        Text(schedule, style = StarlingsType.caption, color = colors.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                countdown?.let {
                    Text(it, style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End), color = colors.secondary)
                }
            }
            // The menu sits in the same Box as the row, so it anchors to the row. Each item closes
            // the menu before invoking its callback.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = colors.elevated) {
                target?.let { t ->
                    DropdownMenuItem(
                        text = { Text(actionTitle, color = colors.primary) },
                        onClick = { menuOpen = false; onJoin(t) },
                        leadingIcon = { Icon(Icons.Outlined.Videocam, null, tint = colors.primary) },
                    )
                }
                DropdownMenuItem(
                    text = { Text(hideTitle, color = colors.primary) },
                    onClick = { menuOpen = false; onDemote(e, !e.demoted) },
                    leadingIcon = {
                        Icon(
                            if (e.demoted) Icons.Outlined.ArrowCircleUp else Icons.Outlined.ArrowCircleDown,
                            null,
                            tint = colors.primary,
                        )
                    },
                )
            }
        }
        // Only the focus row passes guests, so list rows never show attendees.
        if (guests.isNotEmpty()) GuestStack(guests)
        // canJoin already implies a target; the explicit target != null check lets Kotlin
        // smart-cast target for onJoin.
        if (showsJoinButton && canJoin && target != null) {
            val title = HomeText.joinTitle(context, e, nowMs)
            // A Starlings room gets the filled, more prominent button; other meetings get a
            // bordered one.
            if (HomeFeed.isStarlingsRoom(e)) {
                FilledButton(title, onClick = { onJoin(target) }, leadingIcon = Icons.Filled.Videocam)
            } else {
                BorderedButton(title, onClick = { onJoin(target) }, leadingIcon = Icons.Outlined.Videocam)
            }
        }
    }
}

/** Compact attendee-avatar stack under the row; long-press for copy menu. */
@Composable
private fun GuestStack(guests: List<CalendarAttendeeWire>) {
    val context = LocalContext.current
    val colors = Starlings.colors
    var menuOpen by remember { mutableStateOf(false) }
    val copyTitle = stringResource(R.string.home_copy_email)
    // If no ClipboardManager is available, nothing is copied. "email" is only the clip's label;
    // the clip text is the address.
    val copy: (String) -> Unit = { addr ->
        val cm = context.getSystemService(ClipboardManager::class.java)
        cm?.setPrimaryClip(ClipData.newPlainText("email", addr))
    }
    Box(modifier = Modifier.padding(start = 34.dp).fillMaxWidth()) {
        // Keyed on Unit, the gesture detector never restarts. That is fine here because it only
        // sets menuOpen and reads no guest data.
        Box(
            modifier = Modifier
                .pointerInput(Unit) { detectTapGestures(onLongPress = { menuOpen = true }) }
                .clearAndSetSemantics {
                    // Example: two guests give "displayName, reply; displayName, reply", which is
                    // inserted into the home_guests string.
                    val summary = guests.joinToString("; ") { HomeFeed.displayName(it) + ", " + HomeText.reply(context, it) }
                    contentDescription = context.getString(R.string.home_guests, summary)
                    // Only guests with a normalized email get a copy action, labelled with the
                    // copy title and the guest's display name.
                    customActions = guests.mapNotNull { g ->
                        HomeFeed.normalizedEmail(g)?.let { addr ->
                            CustomAccessibilityAction("$copyTitle: ${HomeFeed.displayName(g)}") { copy(addr); true }
                        }
                    }
                },
        ) {
            // One face per guest, in list order.
            AttendeeStack(faces = guests.map { HomeFeed.face(it) })
        }
        // The menu lists every guest. Guests without an email show no copy hint and their entries
        // are disabled.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = colors.elevated) {
            guests.forEach { g ->
                val addr = HomeFeed.normalizedEmail(g)
                // When enabled, the click closes the menu and copies the normalized address. A
                // null addr does nothing.
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(HomeFeed.displayName(g), style = StarlingsType.body, color = colors.primary)
                            if (addr != null) Text(copyTitle, style = StarlingsType.caption, color = colors.secondary)
                        }
                    },
                    onClick = { menuOpen = false; addr?.let(copy) },
                    leadingIcon = { Icon(Icons.Outlined.ContentCopy, null, tint = colors.secondary) },
                    enabled = addr != null,
                )
            }
        }
    }
}
