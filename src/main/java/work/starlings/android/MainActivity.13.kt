package work.starlings.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.GatheringDots
import work.starlings.android.ui.GatheringDotsView
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsSpacing
import work.starlings.android.ui.StarlingsType

@Composable
private fun WaitingRoom(status: String, onCancel: () -> Unit, presence: @Composable () -> Unit = {}) {
    val colors = Starlings.colors
    // Children keep fixed section gaps, and the whole group is centred vertically.
    Column(
        modifier = Modifier.fillMaxSize().padding(StarlingsSpacing.screenCentred),
        verticalArrangement = Arrangement.spacedBy(
            StarlingsSpacing.section,
            Alignment.CenterVertically,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed 96dp square gives the 64dp dots a slot that never changes size, so the text
        // below keeps its place.
        Box(
            modifier = Modifier.size(96.dp),
            contentAlignment = Alignment.Center,
        ) {
            GatheringDotsView(diameter = 64.dp, color = colors.secondary, motion = GatheringDots.Motion.MURMURATION)
        }
        Text(
            stringResource(R.string.waiting_room),
            color = colors.primary,
            style = StarlingsType.largeTitle,
        )
        // Status may wrap, so its lines are centred too.
        Text(
            status,
            color = colors.secondary,
            textAlign = TextAlign.Center,
            style = StarlingsType.body,
        )
        // The default presence emits nothing, so no empty child or extra section gap appears
        // between the status and the button.
        presence()
        // Caps the button at 320dp on wide screens; there is no minimum width.
        BorderedButton(
            text = stringResource(R.string.cancel_request),
            onClick = onCancel,
            modifier = Modifier.widthIn(max = 320.dp),
        )
    }
}
