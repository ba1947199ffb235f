package work.starlings.android.host

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.starlings.android.Account
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

// Dialog that offers a host session and reports its failures.
@Composable
internal fun HostOfferPrompt() {
    // Outside a StarlingsApp nothing is composed.
    val app = LocalContext.current.applicationContext as? StarlingsApp ?: return
    val state by app.hostOffer.state.collectAsStateWithLifecycle()
    // Only whether the account is signed in matters here, so the account itself is never read.
    val signedIn = app.account.account.collectAsStateWithLifecycle().value is Account.SignedIn
    val context = LocalContext.current

    // Accepting asks for the microphone permission first; its result answers the offer.
    val micLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            app.answerHostOffer(hostRaw = granted)
        }
    val colors = Starlings.colors

    // The offer shows only while signed in; an offer that arrives signed out stays unanswered
    // here. Taking it answers at once if the microphone is already granted, otherwise the
    // permission result answers, so a denial declines.
    state.from?.takeIf { signedIn }?.let { from ->
        AlertDialog(
            onDismissRequest = { app.answerHostOffer(hostRaw = false) },
            confirmButton = {
                TextButton(onClick = {
                    val granted = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) app.answerHostOffer(hostRaw = true)
                    else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                },) {
                    Text(
                        stringResource(R.string.host_take),
                        color = colors.primary,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { app.answerHostOffer(hostRaw = false) },) {
                    // Tapping outside or pressing back declines the offer just as this button
                    // does.
                    Text(
                        stringResource(R.string.host_not_now),
                        color = colors.primary,
                    )
                }
            },
            title = {
                Text(
                    stringResource(R.string.host_offer_from, from.ifBlank { stringResource(R.string.host_someone) }),
                    style = StarlingsType.headline,
                    textAlign = TextAlign.Center,
                )
            },
            containerColor = colors.elevated,
            titleContentColor = colors.primary,
        )
    }
    // This is checked apart from the offer, so both dialogs can be composed at once when state
    // carries a sender and a failure together.
    state.failure?.let { reason ->
        AlertDialog(
            onDismissRequest = app.hostOffer::dismissFailure,
            confirmButton = {
                TextButton(onClick = app.hostOffer::dismissFailure,) {
                    // Closing and dismissing both clear the failure through dismissFailure.
                    Text(
                        stringResource(R.string.host_close),
                        color = colors.primary,
                    )
                }
            },
            title = {
                Text(
                    reason,
                    style = StarlingsType.headline,
                    textAlign = TextAlign.Center,
                )
            },
            containerColor = colors.elevated,
            titleContentColor = colors.primary,
        )
    }
}
