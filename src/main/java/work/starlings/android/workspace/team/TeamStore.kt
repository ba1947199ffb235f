package work.starlings.android.workspace.team

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.time.ZoneId
import java.time.ZonedDateTime

import kotlinx.coroutines.delay

import work.starlings.android.DeviceSettings
import work.starlings.android.OwnerAccount
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.TeamExtraRoutes
import work.starlings.android.api.TeamRoutes
import work.starlings.android.workspace.home.roomLink
import work.starlings.contracts.IncomingRing
import work.starlings.contracts.PeerWire
import work.starlings.contracts.RingKind
import work.starlings.contracts.ThreadSummaryWire
import work.starlings.contracts.ThreadsResponse

/** How long an asked call waits for the colleague to join. */
private const val CALL_WAIT_MS = 45000

/**
 * The team layer's roster, threads and calling state.
 * Holds the [PeerRoster], runs the presence rhythm (heartbeat and threads
 * pull every minute, roster pull every 30 s), announces rings, and runs the
 * call negotiation.
 *
 * The workspace wires [onNotice], [onRing], [onRingWithdrawn],
 * [onJoinRoom] and [onMessages].
 */
class TeamStore(internal val account: OwnerAccount) {
    var roster by mutableStateOf(PeerRoster.EMPTY)
        private set

    /** DM threads and channels. */
    var threads by mutableStateOf(TeamThreads.EMPTY)
        private set
    var isLoading by mutableStateOf(false)
        private set

    /** False until Home has a threads list to count DM unread from. */
    var homeMessagesReady by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var callNotice by mutableStateOf<CallNotice?>(null)
        private set
    private var pendingCall: PendingCall? = null

    /** Which thread is open, so its pushes file silently. */
    private var activeThreadId: String? = null

    /** When the last threads frame was pulled; null before the first. */
    private var lastThreadsObservedAt: Long? = null

    /** The ring last announced. */
    private var announcedRing: String? = null
    private var isSendingCall = false

    /** Whether the cached snapshots were painted already. */
    private var painted = false

    /**
     * A per-attempt id: calling and cancelling bump it, so a call request
     * that returns after a cancel is dropped.
     */
    private var callGeneration = 0

    /** Presence clock, updated on each roster pull. */
    var nowMs by mutableStateOf(System.currentTimeMillis())
        private set

    private val client: StarlingsClient get() = account.client

    val me: PeerWire? get() = roster.me

    /**
     * nowMs only advances on a roster pull, so a ring's liveness is judged at pull time.
     */
    val incomingRing: IncomingRing? get() = roster.liveRing(nowMs)
    val unreadTeamCount get() = threads.unread.count { !it.kind.isSubjectChannel } // No unread badge for subject channels.

    internal var onNotice: (TeamNotice) -> Unit = {}
    var onJoinRoom: (roomSlug: String) -> Unit = {}

    /** Fresh inbound DM notices, for the workspace to announce. */
    var onMessages: (List<MessageNotice>) -> Unit = {}
    var onRing: (RingNotice) -> Unit = {}
    var onRingWithdrawn: () -> Unit = {}

    /** Last-seen message time per thread, for detecting fresh messages. */
    private var seenMessageTimes: Map<String, Long> = emptyMap()

    /** The last threads frame, re-filed when the active thread changes. */
    private var lastThreads: List<ThreadSummaryWire> = emptyList()

    /** The cached snapshots to paint once, before the first network frame. */
    fun paintSnapshots() {
        // Painting happens at most once per store, even when no snapshot exists.
        if (painted) return
        painted = true
        // A snapshot never overwrites a roster that a network pull already filled.
        if (roster.peers.isEmpty()) {
            client.snapshot(TeamRoutes.peers)?.let { roster = PeerRoster.of(it.value).withoutPresence() }
        }
        if (lastThreads.isEmpty()) {
            client.snapshot(TeamRoutes.threads)?.let { sort(it.value.threads) }
        }
    }

    /**
     * The presence rhythm: heartbeat and threads pull at most once a minute,
     * roster pull every 30 s. Runs until cancelled.
     */
    suspend fun poll() {
        paintSnapshots()
        // Both stamps start at 0, so the first pass sends the heartbeat and pulls threads
        // immediately.
        var lastCheckIn = 0L
        var lastThreadsPull = 0L
        while (true) {
            val now = System.currentTimeMillis()
            if (now - lastCheckIn >= TeamCadence.HEARTBEAT_MS) {
                checkIn()
                lastCheckIn = now
            }
            refresh()
            // Passes are at least 30 s apart, so the threads pull runs every second pass. Each
            // pass's own request time can push the gap past a minute.
            if (now - lastThreadsPull >= TeamCadence.THREAD_LIST_POLL_MS) {
                refreshThreads()
                lastThreadsPull = now
            }
            // A delay rather than a fixed rate: the request time adds to each interval.
            delay(TeamCadence.ROSTER_POLL_MS)
        }
    }

    /** Pull the team roster. */
    suspend fun refresh() {
        // The spinner shows only for the first load. Later pulls update silently.
        isLoading = roster.peers.isEmpty()
        try {
            val result = client.call(TeamRoutes.peers)
            roster = PeerRoster.of(result)
            Faces.remember(roster.peers)
            errorMessage = null
            nowMs = System.currentTimeMillis()
            resolvePendingCall()
            announceRing()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error is shown only when there is no roster to fall back on. Otherwise the stale
            // roster stays up without an error.
            errorMessage = if (roster.peers.isEmpty()) teamMessage(e) else null
        } finally {
            isLoading = false
        }
    }

    /**
     * Pull this user's conversations and the `unread` flags the rows
     * light from. Failure leaves the last frame standing, and sets
     * `homeMessagesReady` so Home stops waiting.
     */
    suspend fun refreshThreads() {
        val observedAt = System.currentTimeMillis()
        val response: ThreadsResponse = try {
            client.call(TeamRoutes.threads)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            // On failure seenMessageTimes and the last frame stay as they were. Only Home's wait
            // is released.
            homeMessagesReady = true
            return
        }
        sort(response.threads)
        MessageNotices.plan(
            response.threads, seenMessageTimes, activeThreadId, lastThreadsObservedAt,
            DeviceSettings.allChannelMessages.value,
        ).let {
            seenMessageTimes = it.seen
            // The observation time is stored only after plan has used the previous one. It was
            // captured before the request, so a slow reply cannot skip messages sent while it was
            // in flight.
            lastThreadsObservedAt = observedAt
            onMessages(it.notices)
        }
    }

    /** File, and keep the last frame — [setActiveThread] re-files it instantly. */
    private fun sort(threads: List<ThreadSummaryWire>) {
        lastThreads = threads
        this.threads = TeamThreads.of(threads, activeThreadId)
        homeMessagesReady = true
    }

    /**
     * Mark a thread active (or none) and re-file the cached frame with it
     * read. A thread matches by id, or by peer when it isn't a group.
     */
    fun setActiveThread(threadId: String?, peerEmail: String?) {
        activeThreadId = threadId
        // Re-filing the cached frame marks the open thread read without waiting for the next pull.
        sort(lastThreads.map { thread ->
            val isOpen = (threadId != null && thread.id == threadId) ||
                (peerEmail != null && thread.peerEmail == peerEmail && !thread.isGroup)
            if (isOpen) thread.copy(unread = false) else thread
        })
    }

    suspend fun ring(peer: PeerWire) {
        try {
            client.call(TeamExtraRoutes.ring(peer.email))
            onNotice(TeamNotice.Waved(peer.shortName))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            onNotice(TeamNotice.Failed(teamMessage(e)))
        }
    }

    suspend fun call(peer: PeerWire) {
        when (val action = peer.callPlan) {
            is CallPlan.Join -> onJoinRoom(action.slug)
            is CallPlan.Unavailable -> onNotice(TeamNotice.Refused(action.reason, peer.shortName))
            is CallPlan.Ask -> {
                // Only one asked call at a time. isSendingCall also blocks a second tap while the
                // first request is still in flight, before pendingCall exists.
                if (pendingCall != null || isSendingCall) return
                isSendingCall = true
                val generation = callGeneration + 1
                callGeneration = generation
                try {
                    try {
                        client.call(TeamExtraRoutes.call(peer.email))
                        // A cancelCall during the request bumped the generation, so this late
                        // reply is dropped and no pending call is made. The finally block still
                        // clears isSendingCall.
                        if (generation != callGeneration) return
                        pendingCall = PendingCall(
                            email = peer.email,
                            slug = action.slug,
                            name = peer.shortName,
                            deadlineMs = System.currentTimeMillis() + CALL_WAIT_MS.toLong(),
                        )
                        callNotice = CallNotice.Asking(peer.shortName)
                        // Pull the roster at once so resolvePendingCall can act now, for example
                        // joining straight away if the colleague is already in the meeting.
                        refresh()
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        onNotice(TeamNotice.Failed(teamMessage(e)))
                    }
                } finally {
                    isSendingCall = false
                }
            }
        }
    }

    fun joinRoom(peer: PeerWire) {
        peer.joinRoomSlug?.let { onJoinRoom(it) }
    }

    /** Gives up on an asked call past its deadline, or joins once the peer is in the meeting. */
    private fun resolvePendingCall() {
        val pendingCall = this.pendingCall ?: return
        // The deadline is checked before presence, so a colleague who joins after 45 s still
        // yields NoAnswer. It is only checked on a roster pull. A call asked at t=0 with pulls
        // every 30 s reports NoAnswer at the first pull at or past 45 s.
        if (System.currentTimeMillis() >= pendingCall.deadlineMs) {
            this.pendingCall = null
            callNotice = CallNotice.NoAnswer(pendingCall.name)
            return
        }
        if (roster.peers.any { it.email == pendingCall.email && it.presence == PeerStatus.IN_MEETING }) {
            this.pendingCall = null
            callNotice = null
            onJoinRoom(pendingCall.slug)
        }
    }

    fun cancelCall() {
        callGeneration += 1
        // A request still in flight keeps isSendingCall set until it returns. A new call can start
        // only after that.
        pendingCall = null
        callNotice = null
    }

    suspend fun answerRing(kind: RingKind): Boolean {
        refresh()
        // Answer only if a fresh pull still shows a live ring of the asked kind. Otherwise return
        // false and leave the ring alone.
        if (incomingRing?.ringKind != kind) return false
        clearRing()
        return true
    }

    /**
     * The pull just replaced the roster's ring; if it is one not announced
     * yet, surface it through [onRing]. Whenever no ring is announced any
     * more, [onRingWithdrawn] fires.
     */
    private fun announceRing() {
        val plan = RingNotices.plan(roster.liveRing(nowMs), announcedRing) { roomLink(it) }
        announcedRing = plan.announced
        // This fires on every pull that leaves no ring announced, not only when a ring goes away,
        // so the handler must tolerate repeats.
        if (plan.announced == null) onRingWithdrawn()
        plan.notice?.let(onRing)
    }

    /** Stop the ring: cleared locally at once, then on the server. */
    suspend fun clearRing() {
        roster = roster.copy(incomingRing = null) // optimistic
        announcedRing = null
        // A failed server clear is ignored. The refresh below brings the ring back if the server
        // still holds it.
        onRingWithdrawn() // Immediate local fade; the refresh below is the authority.
        try {
            client.call(TeamExtraRoutes.clearRing)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        refresh()
    }

    suspend fun applyStatus(option: PeerStatusOption) {
        val now = ZonedDateTime.now()
        val preset = option.resolve(now)
        try {
            // The explicit flag gates the DND call.
            if (preset.setsDnd) client.call(TeamRoutes.doNotDisturb(preset.dndUntil))
            if (preset.dndUntil == null && preset.setsDnd) {
                client.call(TeamRoutes.intent(preset.intent, preset.intentUntil))
            }
            // Visibility is sent for every option, whatever the preset sets.
            client.call(TeamExtraRoutes.appearOffline(option.invisible))
            errorMessage = null
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            errorMessage = teamMessage(e)
        }
        // Refresh on success and failure alike, so the roster shows the server's actual status.
        refresh()
    }

    /** Heartbeat, with the device's time zone. */
    private suspend fun checkIn() {
        try {
            client.call(TeamRoutes.heartbeat(ZoneId.systemDefault().id))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    private data class PendingCall(val email: String, val slug: String, val name: String, val deadlineMs: Long)

    val media = TeamMedia(account)
}
