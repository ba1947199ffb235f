package work.starlings.android.workspace.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.HomeCardLabel
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.OwnerRoomConfiguration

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
        // The weight lets the text column take all width left after the 26dp icon, keeping the
        // icon pinned to the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            HomeCardLabel(stringResource(R.string.home_room))
            // Branch order sets priority: the placeholder wins even when a configuration is
            // present, a configuration wins over noRoom, and only a null configuration with noRoom
            // false shows the error text.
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
                RoomLinkButton(roomLink(configuration.slug))
                if (showOpenLine) RoomOpenLine()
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
                // roomName is only used here, inside the no-room message.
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
                // The open line can follow the error text as well as a loaded room, but never the
                // no-room or placeholder states.
                if (showOpenLine) RoomOpenLine()
            }
        }
        // A null content description keeps this decorative icon out of accessibility
        // announcements.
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
    // Colour comes from Starlings.colors rather than a palette argument, so callers pass nothing.
    Text(
        stringResource(R.string.home_room_open),
        modifier = Modifier.padding(top = 6.dp),
        style = StarlingsType.subheadline,
        color = Starlings.colors.secondary,
    )
}
