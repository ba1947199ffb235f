package work.starlings.android.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.HapticPulse
import work.starlings.android.ui.HapticPulseEffect
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.rememberHapticPulse

/** The host's exit label: "end" when exiting ends the meeting, otherwise "leave". */
@Composable
fun hostExitLabel(state: HostState): String =
    stringResource(if (state.exitEndsMeeting) R.string.host_end else R.string.host_leave)

@Composable
fun WaitingRoom(host: RoomHost, onDone: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by host.lobby.state.collectAsStateWithLifecycle()
    val c = Starlings.colors
    // Calls launched here are cancelled when this screen leaves composition, so a decide or retire
    // may not finish if the sheet closes first.
    val scope = rememberCoroutineScope()
    // Text the host entered for each waiting request, keyed by request id.
    val yell = remember { mutableStateMapOf<String, String>() }
    val pulse = rememberHapticPulse()
    HapticPulseEffect(pulse)

    Column(Modifier.fillMaxSize()) {
        SheetHeader(
            title = stringResource(R.string.host_waiting_room),
            done = stringResource(R.string.host_done),
            onDone = onDone,
        )
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            state.unavailable?.let { cause ->
                ListSection(title = null) {
                    ListRow {
                        Text(cause, color = c.secondary, style = StarlingsType.subheadline)
                    }
                }
            }
            // The button stays disabled while state.closingSessionDoor is set, so repeated taps
            // during a retire are ignored.
            if (state.sessionDoorOpen) {
                BorderedButton(
                    text = stringResource(R.string.host_session_door),
                    onClick = {
                        pulse.fire(HapticPulse.Action)
                        scope.launch { host.retireSessionDoor() }
                    },
                    enabled = !state.closingSessionDoor,
                    fullWidth = true,
                )
            }
            // The "nobody waiting" row appears only when both lists are empty and no unavailable
            // cause is set, so a cause always takes its place.
            if (state.waiting.isEmpty() && state.lurking.isEmpty() && state.unavailable == null) {
                ListSection(title = null) { ListRow { Text(stringResource(R.string.host_nobody_waiting), color = c.secondary, style = StarlingsType.body) } }
            }
            if (state.lurking.isNotEmpty()) {
                ListSection(title = stringResource(R.string.host_on_the_page)) {
                    // The flag is true for every row but the last; with three rows, rows 0 and 1
                    // get true.
                    state.lurking.forEachIndexed { i, row ->
                        LurkerRow(row, i < state.lurking.lastIndex)
                    }
                }
            }
            if (state.waiting.isNotEmpty()) {
                ListSection(title = stringResource(R.string.host_waiting_to_join)) {
                    state.waiting.forEachIndexed { i, request ->
                        GuestRow(
                            request,
                            state.people,
                            yell[request.id],
                            request.id in state.deciding,
                            i < state.waiting.lastIndex,
                            { yell[request.id] = it },
                            {
                                // The pulse fires before the call starts, so feedback does not
                                // wait on its result.
                                pulse.fire(HapticPulse.Action)
                                // Admitting sends whatever text the host entered for this request,
                                // or null if none was typed; rejecting sends no text.
                                scope.launch { host.decide(request, admit = true, nick = yell[request.id]) }
                            },
                            {
                                pulse.fire(HapticPulse.Destructive)
                                scope.launch { host.decide(request, admit = false) }
                            },
                        )
                    }
                }
            }
        }
    }
}
