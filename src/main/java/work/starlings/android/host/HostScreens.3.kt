package work.starlings.android.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * Shows the companion hint and the host's current notice, if any.
 * Failure and not-taken notices are dismissed on their own after a delay.
 */
@Composable
fun CompanionNotice(
    host: RoomHost,
    modifier: Modifier = Modifier,
) {
    val state by host.state.collectAsStateWithLifecycle()
    val notice = state.notice

    // Keyed on the notice, so a new notice cancels the pending wait and starts a fresh six
    // seconds; a dismiss never clears a newer notice.
    LaunchedEffect(notice) {
        if (notice != null && notice.fades) {
            delay(6_000)
            host.dismissNotice()
        }
    }

    // Nothing is composed when there is neither hint nor notice, so the padding takes no space.
    if (state.isCompanion || notice != null) {
        Column(modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (state.isCompanion) {
                Text(
                    stringResource(R.string.host_companion),
                    color = Starlings.colors.secondary,
                    style = StarlingsType.caption,
                )
            }
            notice?.let {
                // The polite live region makes screen readers announce each new notice without
                // interrupting current speech.
                Text(
                    hostNoticeText(it),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (it.isFailure) Starlings.colors.danger else Starlings.colors.secondary,
                    style = StarlingsType.caption,
                )
            }
        }
    }
}

/**
 * Subtypes not listed here, including any added later, count as not failed and show in the
 * secondary colour.
 */
private val HostNotice.isFailure: Boolean
    get() = when (this) {
        is HostNotice.MoveFailed,
        is HostNotice.TakeFailed,
        is HostNotice.HandOverFailed,
        is HostNotice.FilingFailed,
        -> true
        else -> false
    }

/**
 * Asked and AwaitingHandOver never fade; they stay until the host state clears them.
 */
private val HostNotice.fades: Boolean
    get() = isFailure || this is HostNotice.NotTaken

/**
 * No else branch, so a new HostNotice subtype fails to compile until it gets text here.
 */
@Composable
private fun hostNoticeText(notice: HostNotice): String = when (notice) {
    is HostNotice.Asked -> stringResource(R.string.host_asked, notice.name)
    is HostNotice.NotTaken -> stringResource(R.string.host_not_taken, notice.name)
    HostNotice.AwaitingHandOver -> stringResource(R.string.host_awaiting_hand_over)
    HostNotice.MoveFailed -> stringResource(R.string.host_move_failed)
    HostNotice.TakeFailed -> stringResource(R.string.host_take_failed)
    HostNotice.HandOverFailed -> stringResource(R.string.host_hand_over_failed)
    HostNotice.FilingFailed -> stringResource(R.string.host_filing_failed)
}
