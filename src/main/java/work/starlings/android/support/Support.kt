/*
 * Keeps the most recent request id with the time it was noted, builds the app version string,
 * device details and the support page URL. It also holds a Compose flag that open() raises.
 * SupportHost watches that flag. Signed out, it opens the support page in the browser. Signed in,
 * it asks the server for help status and shows HelpSheet if help is available, falling back to the
 * page otherwise. HelpSheet sends the trimmed message, the request id captured when it opened and
 * optional device details, then shows either a confirmation or the error text.
 */
package work.starlings.android.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import work.starlings.android.Account
import work.starlings.android.BuildConfig
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.api.SettingsRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.HelpSend

/** Support page link, recent request id and device details for support requests. */
object Support {
    /**
     * Appended to the origin after trailing slashes are trimmed, so an origin with or without a
     * final slash gives the same URL.
     */
    const val PATH = "/support"

    /**
     * Holds the id and the millisecond time it was noted, or null until the first non-empty id
     * arrives. The pair is replaced whole, so the id and time always belong together.
     */
    @Volatile private var last: Pair<String, Long>? = null

    /** Remembers [id] with the current time as the most recent request id. */
    fun noteRequestId(id: String?) {
        // Null or empty ids are ignored, which leaves any earlier id in place.
        if (!id.isNullOrEmpty()) last = id to System.currentTimeMillis()
    }

    /** The request id noted within the last 10 minutes, if any. */
    fun getRecentRequestId(): String? = last?.takeIf {
        // Expires after 600,000 ms. An id noted 9 minutes ago is returned, and one noted 11
        // minutes ago gives null. The stored value is hidden, not cleared.
        System.currentTimeMillis() - it.second < 10 * 60 * 1000L
    }?.first

    /**
     * Version name and code, for example name 2.3 and code 41 give "2.3 (41)". It is used in the
     * page URL, the device details and the help request.
     */
    val appVersion: String
        get() = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    /**
     * This is Compose state, so a change recomposes SupportHost and restarts its effect. Only
     * SupportHost and the sheet's dismiss set it back to false.
     */
    private val _requested: MutableState<Boolean> = mutableStateOf(false)
    internal val requested get() = _requested

    /**
     * Only raises the flag, so nothing visible happens unless a SupportHost is composed. Calling
     * it while the flag is already true changes nothing.
     */
    fun open() {
        _requested.value = true
    }

    fun pageUrl(origin: String): String {
        // The from and version parameters are always added.
        val builder = Uri.parse(origin.trimEnd('/').plus(PATH)).buildUpon()
            .appendQueryParameter("from", "android")
            .appendQueryParameter("version", appVersion)
        // The request parameter is added only when an id was noted in the last ten minutes.
        getRecentRequestId()?.let { builder.appendQueryParameter("request", it) }
        return builder.build().toString()
    }

    /** Plain-text environment details for support requests. */
    fun debugDetails(): String = listOf(
        "App: Android $appVersion",
        "System: Android ${Build.VERSION.RELEASE}",
        "Device: ${Build.MANUFACTURER} ${Build.MODEL}",
        "Time zone: ${TimeZone.getDefault().id}",
        "Language: ${Locale.getDefault().toLanguageTag()}",
    ).joinToString("\n")
}

/**
 * The in-app help launcher. Signed in, it checks the help status and either opens the
 * in-app Help sheet or, when help is unavailable or the check fails, opens the workspace's
 * published support page in the browser. Signed out, the status check can't run, so it
 * goes straight to the page.
 *
 * It observes [Support.requested] and clears it once handled.
 */
@Composable
fun SupportHost(account: OwnerAccount) {
    val requested by Support.requested
    val context = LocalContext.current
    var showSheet by remember { mutableStateOf(false) }
    // Keyed on the flag. Resetting the flag to false restarts the effect once more, and that run
    // returns at once.
    LaunchedEffect(requested) {
        // Returns early while the sheet is open, so a repeated request doesn't run the status
        // check again.
        if (!requested || showSheet) return@LaunchedEffect
        // The account state is read once when the effect starts. Signing in afterwards doesn't run
        // it again.
        if (account.account.value !is Account.SignedIn) {
            openPage(context, Support.pageUrl(account.workspace.publicOrigin))
            Support.requested.value = false
            return@LaunchedEffect
        }
        // Any exception from the status call counts as unavailable, so the user is sent to the web
        // page instead.
        val avail = runCatching {
            account.client.call(SettingsRoutes.helpStatus).available
        }.getOrDefault(false)
        // While the sheet is open the flag stays true until dismiss, which makes further open()
        // calls do nothing.
        if (avail) showSheet = true else {
            openPage(context, Support.pageUrl(account.workspace.publicOrigin))
            Support.requested.value = false
        }
    }
    if (showSheet) {
        // Hides the sheet and clears the flag together, so the next open() starts a fresh check.
        HelpSheet(account) { showSheet = false; Support.requested.value = false }
    }
}

/** Opens the support page in the browser; failures are ignored. */
private fun openPage(context: Context, url: String) {
    // Errors such as having no app to view the URL are swallowed. NEW_TASK allows starting the
    // activity from a non-activity context.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Cancel becomes Done and the Send button disappears after a successful send. All state is
 * remembered per composition, so reopening the sheet starts from an empty form.
 */
@Composable
private fun HelpSheet(account: OwnerAccount, dismiss: () -> Unit) {
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    var includeDebug by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Captured once when the sheet opens, so the id shown and sent stays fixed even if it expires
    // or a newer id is noted while the user types.
    val lastError = remember { Support.getRecentRequestId() }
    // A message of only whitespace can't be sent. Send is also disabled while a request is in
    // flight, so a second request can't start.
    val canSend = message.trim().isNotEmpty() && !sending

    WorkSheet(
        title = stringResource(R.string.support_title),
        primaryLabel = stringResource(if (sent) R.string.support_done else R.string.support_cancel),
        primaryAction = dismiss,
        secondaryLabel = if (sent) null else stringResource(if (sending) R.string.support_sending else R.string.support_send),
        secondaryEnabled = canSend,
        secondaryAction = {
            sending = true
            error = null
            val body = HelpSend(
                message = message.trim(),
                recentRequestId = lastError,
                appVersion = "Android ${Support.appVersion}",
                // The diagnostic details are only attached when the toggle is on.
                debugBundle = if (includeDebug) Support.debugDetails() else null,
            )
            scope.launch {
                // Only StarlingsApiError becomes a visible message. The finally block clears
                // sending whatever the outcome.
                try {
                    account.client.call(SettingsRoutes.sendHelp(body))
                    sent = true
                } catch (e: StarlingsApiError) {
                    error = e.sentence
                } finally {
                    sending = false
                }
            }
        },
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // After success, the field, toggle and error are replaced by the confirmation.
            if (sent) {
                Text(
                    stringResource(R.string.support_sent),
                    color = colors.secondary,
                    style = StarlingsType.body,
                )
            } else {
                StarlingsField(
                    value = message,
                    onValueChange = { message = it },
                    label = stringResource(R.string.support_prompt),
                    capitalization = KeyboardCapitalization.Sentences,
                    singleLine = false,
                    minLines = 10,
                )
                if (lastError != null) {
                    Text(
                        stringResource(R.string.support_last_error, lastError),
                        color = colors.secondary,
                        style = StarlingsType.footnote,
                    )
                }
                StarlingsToggle(
                    label = stringResource(R.string.support_debug),
                    checked = includeDebug,
                    onCheckedChange = { includeDebug = it },
                )
                // Cleared at the start of each send, so only the latest failure is shown.
                error?.let {
                    Text(it, color = colors.danger, style = StarlingsType.callout)
                }
            }
        }
    }
}
