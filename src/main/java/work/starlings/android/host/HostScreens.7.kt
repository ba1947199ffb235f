package work.starlings.android.host

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.CaptionLabel
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.LobbyRequestResponse
import work.starlings.contracts.PeerWire

@Composable
private fun WaitingRoom(
    host: RoomHost,
    onEnded: (EndedReason) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val pulse = StarlingsHaptics.current

    val lobby = host.lobby
    val requests = lobby.requests
    val fetchingSenders = lobby.fetchingSenders

    // Keyed on host, so the tick fires once per host instance and again only if a different host
    // is passed, not on every recomposition.
    LaunchedEffect(host) { pulse.tick() }

    // Checked during composition, so onEnded runs on every recomposition while endReason is set.
    // The return skips the whole layout, but the effect above is already registered.
    if (host.endReason != null) {
        onEnded(host.endReason)
        return
    }

    val people = host.people
    val pendingCount = requests.size

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .safeDrawingPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        HostTopBar()
        Text(
            stringResource(R.string.host_waiting_localized),
            color = Starlings.colors.primary,
            style = StarlingsType.title,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(
                if (host.meeting == null) R.string.host_you_scheduled else R.string.host_one_username,
            ),
            color = Starlings.colors.secondary,
            style = StarlingsType.body,
        )
        Spacer(Modifier.height(28.dp))

        BorderedButton(
            stringResource(R.string.host_stop_instant),
            { host.stopInstant() },
            modifier = Modifier.widthIn(max = 340.dp),
            destructive = true,
        )

        Spacer(Modifier.height(48.dp))
        Separator(Starlings.colors.inputStroke)
        Spacer(Modifier.height(20.dp))

        CaptionLabel(
            stringResource(R.string.host_you),
            Icons.Outlined.AccountCircle,
        )
        Spacer(Modifier.height(8.dp))
        PersonRow(host.displayName, host.identity?.session?.email, null, null)

        Spacer(Modifier.height(24.dp))
        Separator(Starlings.colors.inputStroke)
        Spacer(Modifier.height(20.dp))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            CaptionLabel(
                stringResource(if (host.meeting == null) R.string.host_starts_now else R.string.host_in_room),
            )
        }
        Spacer(Modifier.height(8.dp))

        if (requests.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Every row except the last gets a divider, e.g. with 3 requests the rows at
                // indexes 0 and 1 have one.
                requests.forEachIndexed { index, response ->
                    GuestRow(
                        guest = response,
                        people = people,
                        chosen = fetchingSenders[response.participant],
                        deciding = host.isDeciding,
                        divider = index < requests.size - 1,
                        onChoose = { email -> host.setSender(response.participant, email) },
                        onAdmit = {
                            scope.launch {
                                pulse.tick()
                                // The sender is read when the coroutine runs, not when the row was
                                // drawn. Its entry is dropped only after admit returns, so if
                                // admit throws, the choice stays in place.
                                host.admit(response, fetchingSenders[response.participant])
                                fetchingSenders.remove(response.participant)
                            }
                        },
                        onDecline = {
                            scope.launch {
                                pulse.tick()
                                host.decline(response)
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // The caption uses the request count from this composition: 0 shows the empty text, 1 the
        // singular text, and 2 or more the plural text with the number.
        CaptionLabel(
            if (pendingCount == 0) {
                stringResource(R.string.host_empty_room)
            } else if (pendingCount == 1) {
                stringResource(R.string.host_one_wants_in)
            } else {
                stringResource(R.string.host_many_want_in, pendingCount)
            },
        )
        // Admit-all appears only with 2 or more pending. A single request is handled by its own
        // row.
        if (pendingCount > 1) {
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = {
                    scope.launch {
                        pulse.tick()
                        host.admitAllPending()
                    }
                },
            ) {
                Text(
                    stringResource(R.string.host_admit_all),
                    color = Starlings.colors.accent,
                    style = StarlingsType.body,
                )
            }
        }

        // A push blocker message, if set, is shown as a danger caption under the lobby list.
        host.pushBlocker?.let {
            Spacer(Modifier.height(14.dp))
            CaptionLabel(it, color = Starlings.colors.danger)
        }

        Spacer(Modifier.weight(1f))
        // recording is nullable, so only an explicit true marks the footnote as recording.
        MeetingFootnote(active = host.meeting != null, recording = host.recording == true)
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun SenderMenu(
    people: List<PeerWire>,
    onChoose: (String) -> Unit,
) {
    // The plan is rebuilt only when the people list changes, not on every recomposition.
    val plan = remember(people) { LobbyWatch.senderPlan(people) }
    // A plain-text plan must carry a non-null plain person, or this throws.
    if (plan.kind == SenderPlan.Kind.PLAIN_TEXT) {
        Text(
            displayName(plan.plain!!),
            color = Starlings.colors.secondary,
            style = StarlingsType.caption,
        )
        return
    }
    // Unkeyed, so a picked person survives a change to people even if they left the list. While
    // nothing is picked, the nominated person is only displayed: onChoose runs only when an item
    // is tapped.
    val selected = remember { androidx.compose.runtime.mutableStateOf<PeerWire?>(null) }
    var showMenu by remember { androidx.compose.runtime.mutableStateOf(false) }
    Box(modifier = Modifier.padding(top = 2.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showMenu = true },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                displayName(selected.value ?: plan.nominated!!),
                color = Starlings.colors.secondary,
                style = StarlingsType.caption,
            )
            Icon(
                Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                tint = Starlings.colors.secondary,
                modifier = Modifier.size(14.dp),
            )
        }
        androidx.compose.material3.DropdownMenu(
            expanded = showMenu,
            onDismissRequest = { showMenu = false },
        ) {
            plan.choices.forEach { person ->
                DropdownItem(
                    text = { Text(displayName(person), style = StarlingsType.caption) },
                    onClick = {
                        showMenu = false
                        selected.value = person
                        onChoose(person.email)
                    },
                )
            }
        }
    }
}

/**
 * An empty name falls back to the email, so the label is never blank unless both are empty.
 */
private fun displayName(person: PeerWire): String =
    person.name.takeIf { it.isNotEmpty() } ?: person.email
