package work.starlings.android

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsIntent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import work.starlings.android.api.OwnerSession
import work.starlings.android.api.SnapshotCache
import work.starlings.android.api.StarlingsClient
import work.starlings.android.workspace.settings.LanguageLaunch

/**
 * One owner account against one workspace: its own session vault, its own sign-in attempt,
 * its own cached account state.
 */
class OwnerAccount(
    private val context: Context,
    val workspace: StarlingsWorkspace = Workspaces.active,
    private val onSignedOut: () -> Unit = {},
) {
    private var attempt: OwnerSignInAttempt? = null
    private val origin = workspace.apiOrigin

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val api = OwnerApi(origin)
    private val vault = KeystoreSessionVault(context, workspace.webOrigin)
    private val renewer = OwnerSessionRenewer(vault) { refreshToken, deviceId ->
        api.refresh(refreshToken, deviceId, deviceName())
    }
    // vault is declared above this line, so current() can read it while the object is still being
    // constructed.
    private val _account = MutableStateFlow(current())
    val account: StateFlow<Account> = _account.asStateFlow()

    /** This workspace's own snapshot cache. Handed in with [client], and reachable here so a
     * screen can read a snapshot without a network round trip. */
    val snapshots: SnapshotCache = SnapshotCache(File(context.cacheDir, "snapshots"), workspace.webOrigin)

    /** What this workspace's client talks through. */
    val session: OwnerSession = object : OwnerSession {
        override fun credentials() = vault.load()
        override suspend fun renewIfNeeded() {
            renewer.renewIfNeeded()
            settle()
        }
        override suspend fun handleRejected() = this@OwnerAccount.handleRejected()
        override fun expire() {
            vault.clear()
            settle()
        }
    }

    /** This account's client, built lazily on first use. */
    val client: StarlingsClient by lazy {
        // Null when the application context is not a StarlingsApp. Recommendation answers are then
        // dropped.
        val recommendations = (context.applicationContext as? StarlingsApp)?.upgrade
        StarlingsClient(
            origin,
            session,
            snapshots,
        ) { answer, device ->
            recommendations?.receive(answer, device)
        }
    }

    init {
        // Renew the session if it needs it, then settle the account state.
        scope.launch {
            renewer.renewIfNeeded()
            settle()
        }
    }

    internal val appContext: Context
        get() = context.applicationContext

    val awaitsCallback: Boolean
        get() = attempt != null

    // The vault is untouched, so the saved session survives close().
    fun close() {
        attempt = null
        scope.cancel()
    }

    /** Start a sign-in and open its start page in Custom Tabs. */
    fun signIn(from: Context) {
        // Replaces any earlier attempt. Only this one's callback is read from now on.
        val current = OwnerSignInAttempt(origin)
        attempt = current
        _account.value = Account.SigningIn
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(from, Uri.parse(current.startUrl))
    }

    fun handleCallback(link: String): Boolean {
        // Other links return false, so the caller can route them elsewhere.
        if (!link.startsWith("work.starlings.android:/auth/callback")) return false
        val current = attempt
        if (current == null) {
            // A callback with no attempt behind it: any code it carries was minted for state
            // we do not hold, so it is not used.
            _account.value = current()
            return true
        }
        // Cleared before the link is read, so a repeated callback for the same attempt lands in
        // the no-attempt branch above.
        attempt = null
        when (val result = current.read(link)) {
            is OwnerSignInAttempt.Result.Code -> scope.launch {
                // Any failure to redeem or save becomes Failed, and the vault keeps whatever it
                // held before.
                _account.value = runCatching {
                    vault.save(api.redeem(current, result.code, vault.deviceId(), deviceName()))
                    current()
                }.getOrElse { error ->
                    // A 403 means this account has not been invited to the workspace.
                    Account.Failed(
                        context.getString(
                            when {
                                error is ServiceStatus && error.status == 403 ->
                                    R.string.sign_in_not_invited
                                else -> R.string.sign_in_failed
                            },
                        ),
                    )
                }
            }
            OwnerSignInAttempt.Result.Cancelled -> _account.value = current()
            OwnerSignInAttempt.Result.Invalid ->
                _account.value = Account.Failed(context.getString(R.string.sign_in_invalid))
        }
        return true
    }

    /**
     * The user came back without the browser handing a callback to the app — closed the
     * sheet, hit back, or Custom Tabs dropped it. Without this the app would sit on
     * "Signing in…" with no way out.
     */
    fun resumedWithoutCallback() {
        // Both checks must pass. Any other state, or an attempt already consumed by a callback, is
        // left alone.
        if (_account.value != Account.SigningIn) return
        if (attempt == null) return
        attempt = null
        _account.value = current()
    }

    fun signOut() {
        // Credentials are read before vault.clear() below, which leaves nothing to revoke.
        val credentials = vault.load()
        if (credentials != null) {
            val deviceId = vault.deviceId()
            // Runs on its own scope rather than scope, so close() does not cancel the revoke. Any
            // failure is ignored and the local sign-out goes ahead regardless.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                runCatching { api.revoke(credentials, deviceId) }
            }
        }
        vault.clear()
        // Signing out also drops this workspace's cached snapshot.
        snapshots.purge()
        LanguageLaunch.reset(context)
        _account.value = Account.SignedOut
        onSignedOut()
    }

    /** Lets the renewer handle a rejected request and settles the account if it acted. */
    suspend fun handleRejected() {
        // Settles only when the renewer reports that it acted on the rejection.
        if (renewer.handleRejected()) settle()
    }

    private fun settle() {
        // Only a signed-in account can be renewed or expired. Settling anything else would
        // clobber a sign-in attempt that is in flight.
        if (_account.value !is Account.SignedIn) return
        val next = current()
        // Any path to signed-out drops this workspace's snapshot; `expire()` routes through here.
        if (next == Account.SignedOut) snapshots.purge()
        _account.value = next
    }

    fun dismissFailure() {
        if (_account.value is Account.Failed) _account.value = current()
    }

    private fun current(): Account {
        return vault.load()?.let { Account.SignedIn(it.name, it.email) } ?: Account.SignedOut
    }

    // Falls back to manufacturer and model when the setting is missing or blank.
    private fun deviceName(): String = Settings.Global.getString(context.contentResolver, "device_name")
        ?.takeIf { it.isNotBlank() }
        ?: "${Build.MANUFACTURER} ${Build.MODEL}"
}
