/*
 * Drives one Google Calendar connect from a Compose screen. start calls begin, which fetches the
 * server client id, asks Google to authorize, then either launches the consent intent or exchanges
 * the result at once. A launched consent leaves busy set and stores the target name in pending,
 * and the launcher callback resumes the exchange from there. Each exchange posts the server reply
 * to onConnected.
 */
package work.starlings.android.workspace.calendar

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import work.starlings.android.OwnerAccount
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.CalendarAndroidExchangeRequest

/**
 * Google Calendar connection: asks Google for authorization (resolving the
 * consent screen when Google needs it), then sends the one-time
 * `serverAuthCode` to the endpoint for the [GoogleCalendarTarget] being
 * connected.
 *
 * One connect in flight at a time across own calendar and every account.
 */
class GoogleCalendarConnect internal constructor() {
    /** The target whose round trip is in flight; its button shows the spinner. */
    var busy by mutableStateOf<GoogleCalendarTarget?>(null)
        internal set

    /** Starts connecting [target]. */
    internal var begin: (GoogleCalendarTarget) -> Unit = {}

    fun start(target: GoogleCalendarTarget) {
        // Ignored while any target is busy, so a second tap on either button does nothing until
        // the current round trip ends.
        if (busy == null) begin(target)
    }
}

@Composable
fun rememberGoogleCalendarConnect(
    account: OwnerAccount,
    onFailure: (String) -> Unit,
    onConnected: suspend (GoogleCalendarConnected) -> Unit,
): GoogleCalendarConnect {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Lets the long-lived launcher and begin lambdas read the latest callbacks and account rather
    // than those of the first composition.
    val failure by rememberUpdatedState(onFailure)
    val connected by rememberUpdatedState(onConnected)
    val currentAccount by rememberUpdatedState(account)

    // One instance per composition; begin is reassigned on every recomposition below so it
    // captures the current launcher and context.
    val connect = remember { GoogleCalendarConnect() }

    // Name of the target waiting on Google's consent screen; survives recreation.
    var pending by rememberSaveable { mutableStateOf<String?>(null) }

    /**
     * Runs one connect round trip for [target]: marks it busy, runs [work] and
     * reports failures. [work] returns true when it handed the flow over to the
     * consent screen, in which case the target stays busy until that returns.
     */
    fun attempt(target: GoogleCalendarTarget, work: suspend () -> Boolean) {
        connect.busy = target
        scope.launch {
            var handedOff = false
            try {
                handedOff = work()
            } catch (cancel: CancellationException) {
                // Rethrown so cancellation propagates and is never shown as a failure.
                throw cancel
            } catch (error: StarlingsApiError) {
                // Server errors carry their own sentence; other errors fall back to the target's
                // generic message.
                failure(error.sentence)
            } catch (error: Exception) {
                // A CANCELED ApiException reports nothing; finally still clears busy.
                if (!GoogleCalendarAuthorization.isCancel(error)) failure(target.failure)
            } finally {
                // If work throws, handedOff stays false, so busy is always cleared unless consent
                // took over.
                if (!handedOff) connect.busy = null
            }
        }
    }

    suspend fun exchange(target: GoogleCalendarTarget, authorization: AuthorizationResult) {
        // A missing or blank code fails without any server call, and attempt then clears busy.
        val serverAuthCode = authorization.serverAuthCode?.takeIf { it.isNotBlank() }
        if (serverAuthCode == null) {
            failure(target.failure)
            return
        }
        val request = CalendarAndroidExchangeRequest(serverAuthCode)
        // Read at call time, so a round trip spanning an account change uses the newest client.
        val client = currentAccount.client
        val outcome = when (target) {
            GoogleCalendarTarget.OWN -> GoogleCalendarConnected.Own(
                client.call(CalendarRoutes.connectAndroid(request)),
            )

            GoogleCalendarTarget.ACCOUNT -> GoogleCalendarConnected.Account(
                client.call(CalendarRoutes.connectAccountAndroid(request)),
            )
        }
        // Runs inside the attempt coroutine, so busy stays set until onConnected finishes and its
        // exceptions are reported as failures.
        connected(outcome)
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { answer ->
        val target = pending?.let { name -> GoogleCalendarTarget.entries.firstOrNull { it.name == name } }
        // Cleared before use so a later result cannot reuse a stale target.
        pending = null
        val data = answer.data
        // Anything but RESULT_OK with data, such as backing out of consent, clears busy without a
        // message.
        if (target != null && answer.resultCode == Activity.RESULT_OK && data != null) {
            // A fresh attempt re-marks the target busy and returns false, so busy clears once this
            // exchange ends.
            attempt(target) {
                exchange(target, authorizationClient(context).getAuthorizationResultFromIntent(data))
                false
            }
        } else {
            connect.busy = null
        }
    }

    connect.begin = { target ->
        attempt(target) {
            val serverClientId = currentAccount.client.call(CalendarRoutes.androidClient).serverClientId
            val result = authorizationClient(context)
                .authorize(GoogleCalendarAuthorization.request(serverClientId))
                .awaitResult()
            val pendingIntent = result.pendingIntent
            // A resolution means Google needs consent; otherwise the scopes are granted and the
            // result is exchanged directly.
            if (result.hasResolution() && pendingIntent != null) {
                pending = target.name
                launcher.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
                // True keeps busy set while the consent screen is up.
                true
            } else {
                exchange(target, result)
                false
            }
        }
    }

    return connect
}

private fun authorizationClient(context: Context): AuthorizationClient = Identity.getAuthorizationClient(context)

/**
 * Suspends until the Task settles: success resumes with its value, failure rethrows, and a
 * cancelled Task throws CancellationException, which attempt rethrows silently.
 */
private suspend fun <T> Task<T>.awaitResult(): T =
    suspendCancellableCoroutine { continuation ->
        addOnSuccessListener { continuation.resume(it) }
        addOnFailureListener { continuation.resumeWithException(it) }
        addOnCanceledListener { continuation.cancel() }
    }
