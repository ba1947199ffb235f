package work.starlings.android.host

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.starlings.android.R
import work.starlings.android.Tile
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * Adds host actions to an already open dropdown menu. Each action item calls close before running
 * its action.
 */
@Composable
fun HostMenuItems(
    host: RoomHost,
    tiles: List<Tile>,
    onEndForEveryone: () -> Unit,
    close: () -> Unit,
) {
    val state by host.state.collectAsStateWithLifecycle()
    val colors = Starlings.colors
    // Targets are rebuilt only when the tiles list changes, not on every host state update.
    val remoteTargets = remember(tiles) { HostTargets.from(tiles) }
    // Survives recomposition but resets to collapsed once this item leaves the composition.
    var offerOpen by remember { mutableStateOf(false) }
    // The offer needs all three conditions: the phase is hosting, this side holds the host role,
    // and at least one remote target exists. With no targets, the offer item is hidden rather than
    // shown empty.
    val showOffer = state.phase == HostPhase.HOSTING && state.holdsHost && remoteTargets.isNotEmpty()

    // No host actions available: draw nothing, not even the divider.
    if (!state.offersEndForEveryone && !showOffer && !state.offersTakeHost) return
    HorizontalDivider(color = colors.border)
    if (state.offersEndForEveryone) {
        DropdownMenuItem(
            text = {
                Text(
                    stringResource(R.string.end_for_everyone),
                    color = colors.danger,
                    style = StarlingsType.body,
                )
            },
            onClick = remember(close, onEndForEveryone) { { close(); onEndForEveryone() } },
            leadingIcon = {
                Icon(Icons.Filled.CallEnd, contentDescription = null, tint = colors.danger)
            },
        )
    }
    // Offer and take-host never appear together, because take-host is only reachable when the
    // offer item is hidden.
    if (showOffer) {
        // Tapping toggles the inline target list, and the trailing arrow follows offerOpen.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.offer_host)) },
            onClick = { offerOpen = !offerOpen },
            leadingIcon = { Icon(Icons.Filled.SwapHoriz, contentDescription = null) },
            trailingIcon = {
                Icon(
                    if (offerOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                )
            },
        )
        if (offerOpen) {
            // One indented row per target. It shows name and device, while the offer itself uses
            // identity and name.
            remoteTargets.forEach { target ->
                // Closes the menu first, then offers the host role to the chosen target.
                DropdownMenuItem(
                    text = { Text("${target.name} · ${target.device}", style = StarlingsType.body) },
                    onClick = remember(close, host, target) {
                        {
                            close()
                            host.offerHost(target.identity, target.name)
                        }
                    },
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        start = 52.dp,
                        end = 12.dp,
                    ),
                )
            }
        }
    } else if (state.offersTakeHost) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.take_host)) },
            onClick = remember(close, host) { { close(); host.takeHost() } },
            leadingIcon = { Icon(Icons.Filled.SwapHoriz, contentDescription = null) },
        )
    }
}
