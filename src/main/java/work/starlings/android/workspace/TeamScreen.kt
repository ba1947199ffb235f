package work.starlings.android.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import work.starlings.android.OwnerAccount
import work.starlings.android.host.rememberHostStarter
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.toast
import work.starlings.android.ui.ToastTone
import work.starlings.android.workspace.team.GroupPicker
import work.starlings.android.workspace.team.LocalTeamMedia
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.TeamList
import work.starlings.android.workspace.team.TeamNotice
import work.starlings.android.workspace.team.TeamRefPage
import work.starlings.android.workspace.team.TeamRefStack
import work.starlings.android.workspace.team.TeamRoute
import work.starlings.android.workspace.team.TeamStore
import work.starlings.android.workspace.team.TeamThreads
import work.starlings.android.workspace.team.ThreadAddress
import work.starlings.android.workspace.team.ThreadScreen
import work.starlings.android.workspace.team.ThreadTarget
import work.starlings.android.workspace.team.callerDisplayName
import work.starlings.android.workspace.team.isAgent
import work.starlings.android.workspace.team.isCallable
import work.starlings.android.workspace.team.noticeText
import work.starlings.android.workspace.team.rememberTeamStore
import work.starlings.android.workspace.team.teamRefDoors
import work.starlings.android.workspace.work.WorkStore

/** Message your team: one thread with the team, a card per teammate to message them
 *  directly, and the group mode. */
@Composable
fun TeamScreen(account: OwnerAccount, onJoinRoom: (String) -> Unit) {
    // Use the store handed down from the session; without one, keep one here.
    val store = LocalTeamStore.current ?: rememberTeamStore(account, onJoinRoom)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starts a room, for the team or with no target.
    val hostStarter = rememberHostStarter()
    // Notices surface as toasts; a successful wave also plays a success haptic.
    val view = LocalView.current
    val onNotice = remember(view, context) {
        { notice: TeamNotice ->
            val sent = notice is TeamNotice.Waved
            if (sent) Haptic.SUCCESS.play(view)
            toast(noticeText(context, notice), if (sent) ToastTone.NEUTRAL else ToastTone.DANGER)
        }
    }
    // Runs on every recomposition; the lambda is remembered on view and context, so the same
    // handler is passed each time until one of them changes.
    store.onNotice = onNotice

    // The open thread's id is saved; the address itself is only remembered.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var opened by remember { mutableStateOf<ThreadAddress?>(null) }
    var showPicker by rememberSaveable { mutableStateOf(false) }
    // Room pages opened out of a thread, stacked above it.
    val refStack = remember { mutableStateListOf<TeamRefPage>() }
    val doors = remember { teamRefDoors(refStack) }
    // Its own work store for the stacked pages, started once the first page opens.
    val workStore = remember(account) { WorkStore(account, scope) }
    var refWorkStarted by remember(workStore) { mutableStateOf(false) }
    // Keyed on emptiness, so this reruns only when the stack goes from empty to non-empty or back.
    // The flag keeps start() to one call per work store, and a new account gets a new store with a
    // reset flag.
    LaunchedEffect(refStack.isNotEmpty()) {
        if (refStack.isNotEmpty() && !refWorkStarted) {
            refWorkStarted = true
            workStore.start()
        }
    }
    // One place sets the open thread and clears the stacked pages.
    val show = { address: ThreadAddress? ->
        refStack.clear()
        opened = address
        openId = address?.id
    }

    // Routes from outside open the roster, a peer or a thread. A route that does not
    // resolve yet waits while the roster or thread list is still empty, and is dropped
    // once they have loaded.
    var route by remember { mutableStateOf<TeamRoute?>(null) }
    rememberWorkspaceRoute(MemberSurface.TEAM) { path -> route = TeamRoute.parse(path) }
    LaunchedEffect(route, store.roster, store.threads) {
        val current = route ?: return@LaunchedEffect
        when (current) {
            TeamRoute.Roster -> {
                show(null)
                route = null
            }
            is TeamRoute.Peer -> {
                // When no peer matches, an empty roster means it has not loaded yet, so the route
                // is kept and this reruns when the roster changes. A loaded roster without the
                // peer drops the route.
                val peer = TeamRoute.peer(current, store.roster.peers) ?: if (store.roster.peers.isNotEmpty()) {
                    route = null
                    return@LaunchedEffect
                } else return@LaunchedEffect
                route = null
                show(ThreadAddress.peer(peer))
                // A `wave` route waves back unless the peer is an agent; a `call` route
                // calls if the peer can take one.
                if (current.verb == "wave" && !peer.isAgent) store.ring(peer)
                else if (current.verb == "call" && peer.isCallable) store.call(peer)
            }
            is TeamRoute.Thread -> {
                // Same wait-or-drop rule as for peers, using the empty thread list as the
                // not-loaded-yet signal.
                val address = TeamRoute.address(current, store.threads, store.roster.peers) ?: if (store.threads != TeamThreads.EMPTY) {
                    route = null
                    return@LaunchedEffect
                } else return@LaunchedEffect
                route = null
                show(address)
            }
        }
    }

    // A haptic while someone is ringing.
    HapticWhenSet(Haptic.TAP, store.incomingRing?.callerDisplayName)

    CompositionLocalProvider(LocalTeamMedia provides store.media) {
        Box(modifier = Modifier.fillMaxSize()) {
            // A restored id wins over the in-memory address, which only counts when it
            // still carries the same id.
            val address = openId?.let { restore(it, store) ?: opened?.takeIf { address -> address.id == it } }
            if (address != null) {
                // While pages are stacked, the thread underneath is hidden from
                // accessibility services.
                Box(modifier = if (refStack.isEmpty()) Modifier else Modifier.clearAndSetSemantics {}) {
                    ThreadScreen(address, account, store, doors) { show(null) }
                }
                if (refStack.isNotEmpty()) {
                    // Swallow clicks so they don't reach the thread underneath.
                    val source = remember { MutableInteractionSource() }
                    // The empty handler consumes taps over the whole area, and indication = null
                    // keeps them from drawing a ripple.
                    Box(modifier = Modifier.fillMaxSize().clickable(interactionSource = source, indication = null) {}) { TeamRefStack(workStore, refStack) }
                }
            } else {
                TeamList(store, show, { showPicker = true }, onJoinRoom, { hostStarter("team") }, { hostStarter(null) })
            }
        }
    }

    if (showPicker) {
        GroupPicker(store.roster.people, 11, { showPicker = false }) { picked ->
            showPicker = false
            // The picker closes on any answer, but a group thread opens only with at least two
            // people.
            if (picked.size >= 2) show(ThreadAddress.group(picked))
        }
    }
}

/** Find the conversation a saved id names: the roster first, then the thread list. */
private fun restore(id: String, store: TeamStore): ThreadAddress? {
    if (id == ThreadAddress.team.id) return ThreadAddress.team
    if (id.startsWith("peer:")) {
        val email = id.removePrefix("peer:")
        store.roster.peers.find { it.email == email }?.let { return ThreadAddress.peer(it) }
        // Falls back to an existing direct thread when the peer is no longer on the roster.
        return store.threads.directs.find { it.peerEmail == email }?.let(ThreadAddress::direct)
    }
    if (id.startsWith("group:")) {
        // The emails are compared as an ordered list, so a saved group matches only with the same
        // order and entries.
        val emails = id.removePrefix("group:").split(',')
        // Saved group threads first, then a group built from the current peers.
        store.threads.groups.mapNotNull(ThreadAddress::group).find { it.target is ThreadTarget.Group && it.target.emails == emails }?.let { return it }
        val peers = store.roster.peers.filter { it.email in emails }
        // Every saved email must match a peer one to one, or there is no address. The built group
        // follows roster order, not the saved order.
        return if (peers.size == emails.size) ThreadAddress.group(peers) else null
    }
    return null
}
