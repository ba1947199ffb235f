package work.starlings.android.host

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.GuestPresenceRow
import work.starlings.contracts.LobbyRequestResponse
import work.starlings.contracts.LobbySnapshotResponseMeeting
import work.starlings.contracts.LobbyStatusValue
import work.starlings.contracts.PeerWire

/**
 * The host's view of who is at the door: the waiting queue, the lurkers,
 * and the people able to let them in.
 *
 * The lobby is polled; nothing is pushed. A knock sits there until someone
 * admits or declines it.
 */
class LobbyWatch(
    private val api: HostApi,
    private val scope: CoroutineScope,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val pollMs: Long = POLL_MS,
) {
    data class State(
        /** The waiting queue, oldest first. */
        val waiting: List<LobbyRequestResponse> = emptyList(),
        /** People past the door, visible. */
        val lurking: List<GuestPresenceRow> = emptyList(),
        /** Who a recording-persona guest can be admitted as. */
        val people: List<PeerWire> = emptyList(),
        /** The last failure, described; cleared by a successful refresh. */
        val unavailable: String? = null,
        /** Admissions and refusals in flight, by request id. */
        val deciding: Set<String> = emptySet(),
        /** Bumped on every knock announced to the host. */
        val knockCount: Int = 0,
        /** The knock most recently announced to the host. */
        val announced: LobbyRequestResponse? = null,
        /** Whether the session door is open, as the snapshot's meeting reports it. */
        val sessionDoorOpen: Boolean = false,
        /** A close request in flight. */
        val closingSessionDoor: Boolean = false,
    ) {
        /**
         * Everyone at the door, queued or lurking.
         */
        val count: Int get() = waiting.size + lurking.size
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var poll: Job? = null
    private var room: String? = null

    /** Request ids already announced to the host, never repeated while they wait. */
    private var announced = emptySet<String>()

    /** Whether `people` has been fetched for this watch. Reset on stop. */
    private var loadedPeople = false

    /**
     * Fed the meeting the snapshot carries with every response, including the
     * `null` one.
     */
    var onMeeting: (suspend (LobbySnapshotResponseMeeting?) -> Unit)? = null

    fun start(room: String) {
        this.room = room
        // A second start only switches the room; the running loop picks it up on its next refresh.
        if (poll != null) return
        poll = scope.launch {
            // Do not poll once the watch has been stopped.
            if (!isActive) return@launch
            // The first fetch runs at once; the wait comes only between polls.
            refresh()
            while (true) {
                sleep(pollMs)
                // A stop during the sleep ends the loop before another fetch.
                if (!isActive) break
                refresh()
            }
        }
    }

    fun stop() {
        poll?.cancel()
        poll = null
        room = null
        announced = emptySet()
        loadedPeople = false
        // Clears knockCount and the last announcement as well, so a later start begins from zero.
        _state.value = State()
    }

    suspend fun admit(requestId: String, onBehalfOf: String? = null) =
        decide(requestId, admit = true, onBehalfOf = onBehalfOf)

    suspend fun decline(requestId: String) =
        decide(requestId, admit = false, onBehalfOf = null)

    /**
     * Close the session door behind whoever is already in.
     *
     * It cannot admit anyone; it takes no `on_behalf_of`.
     *
     * @return acknowledged, so the sheet can shut on success and stay open on failure.
     */
    suspend fun closeSessionDoor(): Boolean {
        val s = room ?: return false
        // Also returns false while a close is in flight, so a double tap sends one request.
        if (_state.value.closingSessionDoor) return false
        _state.update { it.copy(closingSessionDoor = true) }
        try {
            val result = api.closeSessionDoor(s)
            // The door state comes from the server's reply rather than being assumed shut.
            _state.update { it.copy(closingSessionDoor = false, sessionDoorOpen = result.sessionDoorOpen) }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(closingSessionDoor = false, unavailable = describe(e)) }
            return false
        }
    }

    private suspend fun decide(requestId: String, admit: Boolean, onBehalfOf: String?): Boolean {
        val s = room ?: return false
        // A second decision on the same request while one is in flight is refused with false, not
        // sent.
        if (requestId in _state.value.deciding) return false
        _state.update { it.copy(deciding = it.deciding + requestId) }
        try {
            api.decide(s, requestId, admit = admit, onBehalfOf = onBehalfOf)
            // Out of the queue at once; the next poll corrects it if the
            // decision did not land.
            announced = announced - requestId
            _state.update {
                it.copy(waiting = it.waiting.filter { row -> row.id != requestId }, deciding = it.deciding - requestId)
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(deciding = it.deciding - requestId, unavailable = describe(e)) }
            return false
        }
    }

    /**
     * One fetch of the door.
     *
     * A failed people load is ignored and does not hold up the queue.
     */
    internal suspend fun refresh() {
        val s = room ?: return
        try {
            val snapshot = api.lobby(s)
            onMeeting?.invoke(snapshot.meeting)
            // The fetch suspends, so stop or a start with another room may have run meanwhile. A
            // snapshot for a room no longer watched is dropped here, though onMeeting has already
            // been fed it.
            if (room != s) return
            val waiting = waitingQueue(snapshot.requests)
            _state.update {
                it.copy(
                    waiting = waiting,
                    lurking = snapshot.lurkers.sortedBy { l -> l.createdAt },
                    unavailable = null,
                    sessionDoorOpen = snapshot.meeting?.sessionDoorOpen == true,
                )
            }
            // Fetched at most once per watch, and only once a recording guest is waiting.
            if (!loadedPeople && waiting.any { it.recording == true }) {
                try {
                    val people = api.peers()
                    loadedPeople = true
                    _state.update { it.copy(people = people) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Not loaded, asked again next poll. The host waits no
                    // longer for it.
                }
            }
            announce(waiting)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep the last queue that was seen and say what is happening.
            _state.update { it.copy(unavailable = describe(e)) }
        }
    }

    private fun announce(waiting: List<LobbyRequestResponse>) {
        // Forget ids that are no longer waiting, so the set never grows past the queue. Only the
        // oldest unannounced knock is announced per refresh; three new knocks take three polls to
        // announce.
        announced = announced.intersect(waiting.map { it.id }.toSet())
        val unseen = waiting.firstOrNull { it.id !in announced } ?: return
        announced = announced + unseen.id
        _state.update { it.copy(knockCount = it.knockCount + 1, announced = unseen) }
    }

    companion object {
        const val POLL_MS = 5_000L

        /**
         * The queue: only the waiting, oldest first.
         */
        fun waitingQueue(requests: List<LobbyRequestResponse>): List<LobbyRequestResponse> =
            requests.filter { it.status == LobbyStatusValue.WAITING }.sortedBy { it.createdAt }

        /**
         * Whether this knocker can be let in at all.
         *
         * A recording guest needs someone to be admitted as: the chosen
         * sender, or else the request's own `on_behalf_of`.
         */
        fun canAdmit(request: LobbyRequestResponse, chosenSender: String?): Boolean =
            request.recording != true || (chosenSender ?: request.onBehalfOf) != null

        /**
         * An API error's own sentence wins; with no message at all, the exception's class name is
         * shown.
         */
        internal fun describe(e: Exception): String =
            ((e as? StarlingsApiError)?.sentence) ?: (e.message ?: e::class.java.simpleName)
    }
}
