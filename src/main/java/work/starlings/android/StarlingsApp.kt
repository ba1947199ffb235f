package work.starlings.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import work.starlings.android.api.SnapshotCache
import work.starlings.android.core.CoreAccess
import work.starlings.android.host.ClientHostApi
import work.starlings.android.host.ClientMeetingOwnerApi
import work.starlings.android.host.HostOfferWatch
import work.starlings.android.host.KnockNotifier
import work.starlings.android.host.RoomHost
import work.starlings.android.host.SpeechTranscriber
import work.starlings.android.host.UnfiledMeetingNotifier
import work.starlings.android.keep.KeepAccess
import work.starlings.android.keep.KeepTokenStore
import work.starlings.android.lock.AppLock
import work.starlings.android.ui.toast
import work.starlings.android.widgets.WidgetRefresh
import work.starlings.contracts.HostMessageWire
import work.starlings.contracts.MeetingCategoryUpdate

class StarlingsApp : Application() {

    lateinit var workspaces: WorkspaceStore
        private set

    internal lateinit var call: CallSession
        private set

    val directory: WorkspaceDirectory by lazy { WorkspaceDirectory(::isOnline) }

    /** A link that belongs to another known workspace, offered to the user before switching there. */
    data class LinkOffer(val workspace: StarlingsWorkspace, val link: String)
    private val _linkOffer = MutableStateFlow<LinkOffer?>(null)
    val linkOffer: StateFlow<LinkOffer?> = _linkOffer.asStateFlow()

    // Application-wide scope: lives as long as the process.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val upgrade: UpdateRecommendation by lazy { UpdateRecommendation(SharedWorkspacePrefs(this, "update")) }
    val marks: WorkspaceMarks by lazy { WorkspaceMarks(directory, scope) }

    /** The meeting host, if this device currently hosts one; kept here so it outlives any screen. */
    private val _host = MutableStateFlow<RoomHost?>(null)
    val host: StateFlow<RoomHost?> = _host.asStateFlow()

    val hostOffer = HostOfferWatch()

    /** Host messages received while in a call as a guest are handed to [hostOffer]. */
    private val guestHostMessages: (HostMessageWire) -> Unit = { message ->
        hostOffer.receive(message, call.activeRoom?.localParticipant?.identity?.value)
    }

    /**
     * Reading account before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var _accounts: MutableStateFlow<OwnerAccount>
    val accounts: StateFlow<OwnerAccount> get() = _accounts
    val account: OwnerAccount get() = _accounts.value

    /**
     * Starts hosting unless a host is already running. The host's messages are routed to it
     * and a [KnockNotifier] is started alongside.
     */
    fun startHosting(room: String? = null, claimsHostOnJoin: Boolean = false, update: MeetingCategoryUpdate? = null) {
        // Calling again while a host runs does nothing, including ignoring the new room and filing
        // arguments.
        if (_host.value != null) return
        val device = RoomHost.device(resources.configuration.smallestScreenWidthDp)
        val api = ClientMeetingOwnerApi(account.client)
        val me = account.session.credentials()
        val newHost = RoomHost(
            ClientHostApi(account.client), call, scope, device, room, claimsHostOnJoin,
            transcriber = SpeechTranscriber(this, account.client, me?.email.orEmpty(), me?.name.orEmpty()),
            filing = update,
            onOwnMeetingEnded = { unfiled, lang ->
                _filing.value = unfiled to lang
                scope.launch { UnfiledMeetingNotifier.deliverIfUnfiled(this@StarlingsApp, api, unfiled, lang) }
            },
        )
        // Host messages go to the new host from now on. clearHost puts the guest handler back.
        call.onHostMessage = { newHost.receive(it) }
        // Offers received as a guest no longer apply once this device hosts.
        hostOffer.clear()
        _host.value = newHost
        val notifier = KnockNotifier(this, newHost, scope)
        notifier.start()
        knocks = notifier
        newHost.start()
    }

    private var knocks: KnockNotifier? = null

    /** Room and id of the meeting whose filing is open: one this device just ended, or an unfiled one. */
    private val _filing = MutableStateFlow<Pair<String, String>?>(null)
    val filing: StateFlow<Pair<String, String>?> = _filing.asStateFlow()

    fun openFiling(meeting: Pair<String, String>?) {
        _filing.value = meeting
    }

    /** Stops hosting and routes host messages back to the guest handler. */
    fun clearHost() {
        knocks?.stop(); knocks = null
        call.onHostMessage = guestHostMessages
        _host.value = null
    }

    /**
     * Answers a pending offer to take over as host. When the answer yields a room to host,
     * the guest call is left and hosting starts there.
     */
    fun answerHostOffer(hostRaw: Boolean) {
        scope.launch {
            // The host API is passed only when signed in; otherwise answer gets null.
            val api = (account.account.value as? Account.SignedIn)
                ?.let { ClientHostApi(account.client) }
            val activeMeeting = call.activeMeeting
            val claim = hostOffer.answer(
                hostRaw, api,
                activeMeeting?.first, activeMeeting?.second,
            ) ?: return@launch
            // The guest call is left and reset before hosting starts, because the new host takes
            // over the same CallSession.
            call.leave()
            call.reset()
            startHosting(claim, claimsHostOnJoin = true)
        }
    }

    /** True while hosting or while the call is neither idle nor ended. */
    fun isCallLive(): Boolean =
        _host.value != null ||
            call.state.value.let { it != CallState.Idle && it !is CallState.Ended }

    /**
     * E-mail of the session stored for [workspace]: from the live account for the current
     * workspace, otherwise from that workspace's session vault.
     */
    fun signedInEmail(workspace: StarlingsWorkspace): String? =
        if (workspace.webOrigin == account.workspace.webOrigin)
            /**
             * The current workspace reads the live session rather than its vault.
             */
            account.session.credentials()?.email
        else
            KeystoreSessionVault(this, workspace.webOrigin).load()?.email

    fun hasSession(workspace: StarlingsWorkspace): Boolean = signedInEmail(workspace) != null

    enum class SignInResult { SIGNED_IN, CANCELLED, NOT_INVITED, FAILED }

    private var pendingSignIn: OwnerAccount? = null

    /**
     * Signs in to [into] without switching to it, and waits until the sign-in settles.
     * [from] is the calling activity's context.
     */
    suspend fun signIn(into: StarlingsWorkspace, from: Context): SignInResult {
        val account = if (into.webOrigin == account.workspace.webOrigin) {
            account
        } else {
            // At most one pending sign-in exists. A previous one is closed before it is replaced.
            pendingSignIn?.close()
            OwnerAccount(this, into, ::movedAfterSignOut).also { pendingSignIn = it }
        }
        // An earlier failure is cleared first so the outcome awaited below belongs to this
        // attempt.
        account.dismissFailure()
        account.signIn(from)
        // Waits for the first state other than SigningIn. The SigningIn branch below can therefore
        // never be taken, but the when must stay exhaustive.
        return when (val settled = account.account.first { it != Account.SigningIn }) {
            is Account.SignedIn -> SignInResult.SIGNED_IN
            // The failure message tells whether the user was not invited.
            is Account.Failed -> if (settled.message == getString(R.string.sign_in_not_invited))
                // Whether the user was not invited is told apart only by comparing against the
                // localized message.
                SignInResult.NOT_INVITED else SignInResult.FAILED
            Account.SignedOut -> SignInResult.CANCELLED
            Account.SigningIn -> SignInResult.FAILED
        }
    }

    /**
     * Handles an auth callback link: a pending sign-in that awaits it gets it first,
     * otherwise the current account.
     */
    fun handleCallback(link: String): Boolean {
        // Returns false for any other link so the caller can handle it.
        if (!link.startsWith("work.starlings.android:/auth/callback")) return false
        // A pending sign-in takes the callback only while it awaits one; otherwise the current
        // account gets it.
        val fresh = pendingSignIn?.takeIf { it.awaitsCallback }
        if (fresh != null) return fresh.handleCallback(link)
        return account.handleCallback(link)
    }

    /** The user returned to the app without an auth callback. */
    fun resumedWithoutCallback() {
        pendingSignIn?.resumedWithoutCallback()
        account.resumedWithoutCallback()
    }

    /** Signs out of a workspace other than the current one. */
    fun signOut(of: StarlingsWorkspace) {
        // The current workspace is left alone here; signOutOfAllWorkspaces signs it out through
        // the account.
        if (of.webOrigin == account.workspace.webOrigin) return
        forgetSession(of)
    }

    /** Signs out of and forgets a workspace other than the current one. */
    fun remove(workspace: StarlingsWorkspace) {
        if (workspace.webOrigin == account.workspace.webOrigin) return
        if (hasSession(workspace)) signOut(workspace)
        workspaces.forget(workspace)
    }

    /** Forgets the sessions of all other known workspaces, then signs out of the current one. */
    fun signOutOfAllWorkspaces() {
        // Other workspaces are forgotten before the current one signs out. Signing out can call
        // movedAfterSignOut, and with no other vaults left nextSignedIn finds nothing, so the app
        // stays put.
        workspaces.known.value
            .filter { it.webOrigin != account.workspace.webOrigin }
            .forEach(::forgetSession)
        account.signOut()
    }

    /**
     * Revokes the stored session (best effort, failures ignored) and clears everything kept
     * for [workspace]: the vault, cached snapshots and keep tokens.
     */
    private fun forgetSession(workspace: StarlingsWorkspace) {
        val vault = KeystoreSessionVault(this, workspace.webOrigin)
        // The refresh token and device id are read before the vault is cleared, so the revoke that
        // runs later still has them.
        vault.load()?.let { refresh ->
            val device = vault.deviceId()
            scope.launch { runCatching { OwnerApi(workspace.apiOrigin).revoke(refresh, device) } }
        }
        vault.clear()
        // Snapshots are keyed by the web origin, keep tokens by the API origin.
        SnapshotCache(File(cacheDir, "snapshots"), workspace.webOrigin).purge()
        KeepTokenStore(this, workspace.apiOrigin).clear()
    }

    /** After the current workspace was signed out, moves to the next workspace with a session. */
    private fun movedAfterSignOut() {
        val next = workspaces.nextSignedIn(::hasSession) ?: return
        enter(next, announce = false)
    }

    /** Switches to [workspace] unless a call is live. */
    fun enter(workspace: StarlingsWorkspace, announce: Boolean = true): Boolean {
        // Switching workspaces is refused during a live call, and false is returned.
        if (isCallLive()) return false
        val entered = if (announce) workspaces.enter(workspace) else workspaces.choose(workspace)
        // The account is rebuilt only when the store accepted the switch.
        if (entered) rebuild(workspace)
        return entered
    }

    /**
     * Opens [link] right away if it belongs to the active workspace; otherwise resolves it and
     * either opens it, offers the workspace it belongs to, or tells the user it is unknown.
     */
    fun openLink(link: String, open: (String) -> Unit) {
        if (WorkspaceLinks.isActive(link)) {
            open(link)
            return
        }
        scope.launch {
            when (val resolved = WorkspaceLinks.resolve(link, directory)) {
                WorkspaceLinks.Resolution.Active -> open(link)
                is WorkspaceLinks.Resolution.Other ->
                    _linkOffer.value = LinkOffer(resolved.workspace, link)

                WorkspaceLinks.Resolution.Unknown ->
                    toast(getString(R.string.workspace_link_unknown))
            }
        }
    }

    /** Accepts the pending link offer: carries the link over and enters its workspace. */
    fun acceptLinkOffer() {
        val offer = _linkOffer.value ?: return
        // The offer is dropped even when a live call blocks the switch, so the user has to open
        // the link again.
        _linkOffer.value = null
        if (isCallLive()) {
            toast(getString(R.string.workspaces_leave_call))
            return
        }
        // The link is carried before entering, so the new workspace can pick it up.
        workspaces.carry(offer.link, offer.workspace)
        enter(offer.workspace, announce = false)
    }

    fun dismissLinkOffer() { _linkOffer.value = null  }

    /** Looks up the current workspace again and refreshes it if it is still current; failures are ignored. */
    fun refreshWorkspace() {
        val current = account.workspace
        scope.launch {
            val read = runCatching { directory.lookUp(current.webOrigin) }.getOrNull() ?: return@launch
            // The user may have switched workspaces meanwhile.
            if (workspaces.current.value.webOrigin != current.webOrigin) return@launch
            workspaces.refresh(read)
        }
    }

    private fun rebuild(workspace: StarlingsWorkspace) {
        // Order matters here. The old account is closed and the access singletons are reset before
        // the new account is published. They are installed again only afterwards, so they bind to
        // the new account.
        val old = account
        // Reuse a pending sign-in for this very workspace, if there is one.
        val fresh = pendingSignIn?.takeIf { it.workspace.webOrigin == workspace.webOrigin }
            ?: OwnerAccount(this, workspace, ::movedAfterSignOut)
        // A pending sign-in for another workspace is closed; this one is cleared so a later
        // sign-in or callback is not routed to an account that is now current.
        pendingSignIn?.takeIf { it !== fresh }?.close()
        pendingSignIn = null
        old.close()
        KeepAccess.reset()
        CoreAccess.reset()
        call.retarget(workspace)
        _accounts.value = fresh
        KeepAccess.install(this)
        CoreAccess.install(this)
    }

    private fun isOnline(): Boolean {
        // Without a ConnectivityManager the device is treated as online. Without an active network
        // it is offline.
        val manager = getSystemService(ConnectivityManager::class.java) ?: return true
        val active = manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(active)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    override fun onCreate() {
        super.onCreate()
        DeviceSettings.attach(this)
        // The store must exist before the call session and account, which both use its current
        // workspace.
        workspaces = WorkspaceStore(SharedWorkspacePrefs(this))
        Workspaces.install(workspaces)
        val startup = workspaces.current.value
        call = CallSession(this, LobbyApi(startup.apiOrigin))
        _accounts = MutableStateFlow(OwnerAccount(this, startup, ::movedAfterSignOut))
        call.onHostMessage = guestHostMessages
        AppLock.install(this)
        // Installed only after the account flow is set, since account reads the lateinit flow.
        KeepAccess.install(this)
        CoreAccess.install(this)
        WidgetRefresh.watch(this)
    }
}
