package work.starlings.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

// Shows whether the host of a lobby is online, with the host's name when one
// is known.
@Composable
private fun HostPresenceLine(api: LobbyApi, slug: String?) {
    val c = Starlings.colors
    // Null until answered.
    var room by remember(slug) { mutableStateOf<PublicRoom?>(null) }
    // Read here because composition locals can't be read inside the effect's coroutine.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(slug) {
        // Without a slug no request is made, room stays null, and nothing is drawn.
        if (slug == null) return@LaunchedEffect
        // Refetches each time the lifecycle reaches STARTED, so returning to the screen refreshes
        // presence; the request is cancelled when the lifecycle drops below STARTED.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            room = api.publicRoom(slug)
        }
    }
    // Nothing is shown until the room reports whether its host is present.
    val online = room?.hostPresent ?: return
    // A blank owner name counts as unknown and selects the unnamed strings.
    val name = room?.ownerName?.takeIf { it.isNotBlank() }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(8.dp)
                .background(if (online) c.accent else c.secondary, CircleShape)
        )
        Text(
            when {
                // The named cases come first so a known name is always used.
                online && name != null -> stringResource(R.string.host_online_named, name)
                online -> stringResource(R.string.host_online)
                name != null -> stringResource(R.string.host_away_named, name)
                else -> stringResource(R.string.host_away)
            },
            color = if (online) c.primary else c.secondary,
            style = StarlingsType.body
        )
    }
}
