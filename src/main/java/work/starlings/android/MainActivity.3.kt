package work.starlings.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

// A title bar with a close button, and the given content filling the rest of the height.
@Composable
private fun JoinFrame(onClose: () -> Unit, content: @Composable () -> Unit) {
    val colors = Starlings.colors
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(R.string.join_title),
                style = StarlingsType.headline,
                color = colors.primary,
                modifier = Modifier.semantics { heading() },
            )
            // The button is aligned to the start of the same box, so the title stays centred
            // across the full width whatever the button's width.
            PlainButton(
                stringResource(R.string.close),
                onClose,
                Modifier.align(Alignment.CenterStart),
                colors.primary,
            )
        }
        // The weight gives the content all the height left after the title bar, which takes at
        // least 44dp.
        Box(Modifier.weight(1f)) {
            content()
        }
    }
}

private fun readAppState(state: MutableState<String?>): String? = state.value

private fun resetApp(
    session: CallSession,
    state: MutableState<String?>,
) {
    // This clears the state to null, while a dismissed ended call leaves an empty string instead.
    setAppState(state, null)
    session.reset()
}

@Composable
private fun EndedContent(
    session: CallSession,
    state: CallState,
    state1: MutableState<String?>,
) {
    // The state must be a CallState.Ended. Any other state makes this cast throw.
    Ended(
        session = session,
        ended = state as CallState.Ended,
        onRejoin = {
            // Put the ended call's room link back, or an empty one when the room is unknown.
            val room = state.room
            val link = room?.let { GuestEntry.canonicalUrl(Workspaces.active.webOrigin, RoomLink.Parsed(it, null)) }
            setAppState(state1, link ?: "")
            session.reset()
        },
        onDismiss = { setAppState(state1, ""); session.reset() },
    )
}
