package work.starlings.android

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsSpacing
import work.starlings.android.ui.StarlingsType

/** Call ended: what happened, with actions to go back to the room, join another one or share the log. */
@Composable
private fun Ended(
    session: CallSession,
    state: CallState.Ended,
    onBackToRoom: () -> Unit,
    onNewRoom: () -> Unit
) {
    // The context is read here because the click handler runs outside composition, where
    // LocalContext is not available.
    val context = LocalContext.current
    val colors = Starlings.colors
    // A disconnect is detected by comparing the reason text with the localized disconnect string,
    // so the reason must be built from that same resource in the same locale. Rewording one side
    // without the other makes every ending look successful.
    val isError = state.reason == stringResource(R.string.ended_disconnected)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(StarlingsSpacing.screenCentred),
        verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.stack, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            if (isError) Icons.Filled.Warning else Icons.Filled.CheckCircle,
            null,
            Modifier.size(48.dp),
            tint = colors.secondary
        )
        Text(
            text = stringResource(if (isError) R.string.ended_failed else R.string.ended_title),
            color = colors.primary,
            textAlign = TextAlign.Center,
            style = StarlingsType.largeTitle
        )
        Text(
            state.reason,
            textAlign = TextAlign.Center,
            style = StarlingsType.headline,
            color = colors.secondary
        )
        state.room?.let { room ->
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No duration is shown when connectedMs is null; the room line is still shown.
                state.connectedMs?.let { connectedMs ->
                    val duration = EndedFacts.duration(connectedMs)
                    // Durations under a minute use the seconds-only format.
                    val text = if (duration.minutes > 0) {
                        stringResource(R.string.duration_minutes, duration.minutes, duration.seconds)
                    } else {
                        stringResource(R.string.duration_seconds, duration.seconds)
                    }
                    Text(
                        stringResource(R.string.ended_lasted, text),
                        style = StarlingsType.subheadline,
                        color = colors.secondary
                    )
                }
                Text(
                    stringResource(R.string.ended_room, room),
                    style = StarlingsType.subheadline,
                    color = colors.secondary
                )
                // The transcript line appears only when the call did not end with a disconnect.
                if (!isError) {
                    Text(
                        stringResource(R.string.ended_transcript),
                        style = StarlingsType.subheadline,
                        color = colors.secondary
                    )
                }
            }
        }
        FilledButton(
            stringResource(R.string.ended_back_to_room),
            onBackToRoom,
            Modifier.widthIn(max = 360.dp)
        )
        BorderedButton(
            stringResource(R.string.ended_join_another),
            onNewRoom,
            Modifier.widthIn(max = 360.dp)
        )
        // The share action appears only when a log file exists on disk, so shareLog is never
        // handed a missing file.
        session.logFile?.takeIf { it.exists() }?.let { file ->
            PlainButton(stringResource(R.string.share_log)) {
                shareLog(context, file)
            }
        }
    }
}

private fun shareLog(context: Context, file: File) {
    // The authority must match the FileProvider declared in the manifest, and the file must lie
    // under one of its configured paths; otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND)
        .setType("application/json")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_log)))
}
