package work.starlings.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.GatheringDots
import work.starlings.android.ui.GatheringDotsView
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsType

// Draws the invite card in its loading, expired and scheduled states.
@Composable
private fun InviteContext(invite: BookingInvite.Card?, loading: Boolean) {
    val c = Starlings.colors
    // Loading takes precedence, so any invite passed in alongside it is ignored until loading is
    // false.
    if (loading) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            GatheringDotsView(diameter = 20.dp, color = c.secondary, motion = GatheringDots.Motion.MURMURATION)
            Text(stringResource(R.string.invite_loading), color = c.secondary, style = StarlingsType.body)
        }
        // Returning here keeps the invite card from also being drawn under the loading row.
        return
    }
    when (invite) {
        // No invite: draw nothing.
        null -> Unit
        BookingInvite.Card.Expired -> StarlingsCard {
            Column(
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.invite_expired), color = c.primary, style = StarlingsType.headline)
                Text(stringResource(R.string.invite_still_ask), color = c.secondary, style = StarlingsType.body)
            }
        }
        is BookingInvite.Card.Scheduled -> StarlingsCard {
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each field is optional and drawn only when present, so a scheduled invite with
                // all three fields null still shows an empty card.
                invite.title?.let {
                    Text(it, color = c.primary, style = StarlingsType.headline)
                }
                // The time line needs a start, but the end may be null and is passed on as is.
                invite.startsAtMs?.let { start ->
                    Text(inviteRange(start, invite.endsAtMs), color = c.primary, style = StarlingsType.subheadline.copy(fontWeight = FontWeight.Medium))
                }
                invite.subject?.let {
                    // The subject is capped at three lines.
                    Text(it, color = c.secondary, style = StarlingsType.subheadline, maxLines = 3)
                }
            }
        }
    }
}
