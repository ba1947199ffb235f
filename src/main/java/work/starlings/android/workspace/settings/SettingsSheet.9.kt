/*
 * Shows a settings section with one switch that controls whether the owner's room refuses
 * recorders. A launched effect fetches the owner's room, then the lobby for that room's slug, and
 * stores the slug and the current flag in remembered state. The switch reads that state and sends
 * changes through a save call. The load effect, the switch handler and the retry notice share the
 * loading, saving and error state, so the switch is disabled while either request runs.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.api.HostRoutes
import work.starlings.android.api.SettingsRoutes
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.contracts.API

// Loads the owner's room and its lobby snapshot, then shows the recorders section with its
// retry notice and footer.
@Composable
private fun RoomPage(account: OwnerAccount) {
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    var slug by remember { mutableStateOf<String?>(null) }
    // Stays null until a load succeeds, which keeps the switch disabled. A failed first load
    // leaves it null.
    var refuseRecorders by remember { mutableStateOf<Boolean?>(null) }
    var loading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry action to restart the load effect.
    var generation by remember { mutableStateOf(0) }
    // Keyed on account and generation, so a new account or a retry cancels any running load and
    // starts it again.
    LaunchedEffect(account, generation) {
        loading = true
        error = null
        try {
            val room = account.client.call(SettingsRoutes.ownerRoom)
            // This call needs the slug from the first response, so the two calls run in order.
            // Slug and flag are assigned only after both succeed.
            val lobby = account.client.call(HostRoutes.lobby(room.room.slug))
            slug = room.room.slug
            // A missing roomSettings counts as false, because null == true is false, so the switch
            // shows off.
            refuseRecorders = lobby.roomSettings?.refuseRecorders == true
        } catch (cancelled: CancellationException) {
            // Rethrown so that a restart or leaving composition is not reported as an error. The
            // finally block still clears loading.
            throw cancelled
        } catch (exception: Exception) {
            error = exception.operation(SettingsRoutes.ownerRoom.operation)
        } finally {
            loading = false
        }
    }
    Column {
        ListSection(stringResource(R.string.settings_recording_notetakers)) {
            ListRow {
                Text(stringResource(R.string.settings_refuse_recorders))
                // The update is optimistic: the new value shows at once and is restored to the
                // previous one if the save fails or is cancelled.
                Switch(
                    checked = refuseRecorders == true,
                    enabled = refuseRecorders != null && !saving && !loading,
                    onCheckedChange = { checked ->
                        val activeSlug = slug ?: return@Switch
                        val previous = refuseRecorders
                        refuseRecorders = checked
                        saving = true
                        error = null
                        scope.launch {
                            try {
                                account.client.call(
                                    HostRoutes.saveRoomSettings(activeSlug),
                                    API.SaveRoomSettings(refuseRecorders = checked),
                                )
                            } catch (cancelled: CancellationException) {
                                refuseRecorders = previous
                                // The rethrow keeps the coroutine cancelled after the switch is
                                // restored.
                                throw cancelled
                            } catch (exception: Exception) {
                                refuseRecorders = previous
                                error = exception.operation(HostRoutes.saveRoomSettings(activeSlug).operation)
                            } finally {
                                saving = false
                            }
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = colors.accent,
                        uncheckedTrackColor = colors.fill,
                        uncheckedBorderColor = colors.border,
                    ),
                )
            }
            // Load and save share one error slot, so retry always reruns the load, even after a
            // failed save. Taps are ignored while a request is running.
            error?.let { message ->
                WorkErrorNotice(
                    message = message,
                    actionLabel = stringResource(R.string.settings_try_again),
                    onAction = { if (!loading && !saving) generation += 1 },
                )
            }
        }
        // The footer is shown in every state, including loading and error.
        Footer(stringResource(R.string.settings_recorders_footer))
    }
}
