/*
 * Shows a full-screen lock that stays up while AppLock reports the app as locked, and closes once
 * it reports unlocked. LockActivity sets up back handling and hosts LockScreen. LockScreen reads
 * AppLock's locked state, failure message, biometry kind and authenticating flag. It starts
 * AppLock.unlock automatically once the activity is resumed, and the button starts it again on
 * demand.
 */
package work.starlings.android.lock

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.withResumed
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.StarlingsTheme
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * The lock screen AppLock puts over the app while it is locked. Back doesn't pass it: it only
 * sends the app to the background. It finishes itself once AppLock unlocks.
 */
class LockActivity : ComponentActivity() {
    /**
     * The back callback is tied to this activity's lifecycle and is created enabled. It therefore
     * handles back presses instead of the default finish, and moveTaskToBack(true) sends the whole
     * task to the background even when this activity is not the task's root.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                moveTaskToBack(true)
            }
        })
        setContent { StarlingsTheme { LockScreen(this) } }
    }

    /**
     * Calling overridePendingTransition(0, 0) right after super.finish() removes the exit
     * animation, so the lock screen disappears with no transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
}

@Composable
internal fun LockScreen(activity: LockActivity) {
    val colors = Starlings.colors
    // This scope belongs to the composition, so an unlock started from the button is cancelled
    // when LockScreen leaves the composition.
    val scope = rememberCoroutineScope()
    val locked = AppLock.isLocked

    // Once unlocked, close this activity; otherwise start the unlock prompt.
    LaunchedEffect(locked) {
        // When unlocked, the activity finishes and the return skips unlock, so no prompt is
        // started for an app that is already open.
        if (!locked) {
            activity.finish()
            return@LaunchedEffect
        }
        // Wait until the activity is resumed before showing the unlock prompt.
        activity.lifecycle.withResumed {}
        // This runs in the effect's coroutine, which Compose cancels and restarts when locked
        // takes a new value.
        AppLock.unlock(activity)
    }

    val failure = AppLock.failure

    // Haptic feedback when an unlock failure is reported.
    HapticWhenSet(Haptic.ERROR, failure)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = when (AppLock.biometry) {
                    AppLockRules.Biometry.FINGERPRINT,
                    AppLockRules.Biometry.BIOMETRIC,
                    -> Icons.Filled.Fingerprint
                    AppLockRules.Biometry.FACE -> Icons.Filled.Face
                    else -> Icons.Filled.Lock
                },
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = colors.secondary,
            )
            // The label switches while authenticating, and the button is
            // disabled meanwhile so repeated taps don't start another attempt.
            BorderedButton(
                text = stringResource(
                    if (AppLock.isAuthenticating) R.string.lock_unlocking else R.string.lock_unlock,
                ),
                onClick = { scope.launch { AppLock.unlock(activity) } },
                modifier = Modifier.widthIn(min = 112.dp),
                enabled = !AppLock.isAuthenticating,
            )
            // The visible text is the bare failure message. The semantics override makes screen
            // readers announce it wrapped in the lock_unlock_error string instead.
            if (failure != null) {
                val errorLabel = stringResource(R.string.lock_unlock_error, failure)
                Text(
                    text = failure,
                    style = StarlingsType.footnote,
                    color = colors.danger,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .widthIn(max = 280.dp)
                        .semantics { contentDescription = errorLabel },
                )
            }
        }
    }
}
