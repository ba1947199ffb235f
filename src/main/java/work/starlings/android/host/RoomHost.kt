package work.starlings.android.host

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.HostDevice
import work.starlings.contracts.HostMessageWire
import work.starlings.contracts.HostMessageWireType
import work.starlings.contracts.HostMutationResponseStatus
import work.starlings.contracts.LobbySnapshotResponseMeeting
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.contracts.OwnerHostSessionResponse

/**
 * Hosts a meeting room from this device: opens the host session, connects media, keeps the host
 * lease alive, reacts to host changes and hands the seat over or ends the meeting.
 */
class RoomHost(
    private val api: HostApi,
    private val media: HostMedia,
    internal val scope: CoroutineScope,
    private val device: HostDevice,
    private val requestedRoom: String? = null,
    private var claimsHostOnJoin: Boolean = false,
    private val transcriber: HostTranscriber? = null,
    private var filing: MeetingCategoryUpdate? = null,
    private val onOwnMeetingEnded: (String, String) -> Unit = { _, _ -> },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    lobbyPollMs: Long = 5000L,
) {
    private val _state = MutableStateFlow(HostState())
    /** The current hosting state. */
    val state: StateFlow<HostState> = _state.asStateFlow()

    /** The waiting room; each lobby snapshot is reconciled against the host state. */
    val lobby = LobbyWatch(api, scope, sleep, lobbyPollMs).also {
        it.onMeeting = { meeting -> reconcile(meeting) }
    }

    /** A requested room other than the team room. */
    private val colleaguesRoom = requestedRoom != null && requestedRoom != "team"

    private var session: OwnerHostSessionResponse? = null
    private var renewMs = DEFAULT_RENEW_MS
    private var heartbeat: Job? = null
    private var mediaWatch: Job? = null
    private var opening: Job? = null
    private var lastVacantClaimAt: Long? = null
    private var handOverRetryAfter: Long? = null
    private var recovering = false

    private val _waitingRoomRequested = MutableStateFlow(false)
    /** Set when the waiting room should be shown; a shell clears it through [waitingRoomShown]. */
    val waitingRoomRequested: StateFlow<Boolean> = _waitingRoomRequested.asStateFlow()

    /** Asks the shell to show the waiting room; only while hosting. */
    fun showWaitingRoom() {
        if (_state.value.phase != HostPhase.HOSTING) return
        _waitingRoomRequested.value = true
    }

    /** The waiting room has been shown. */
    fun waitingRoomShown() {
        _waitingRoomRequested.value = false
    }

    /** Start hosting, or return the start that is still running. */
    fun start(): Job {
        // Repeated calls while an open is in flight share that job, so only one open runs at a
        // time.
        opening?.takeIf { it.isActive }?.let { return it }
        return scope.launch { open() }.also { opening = it }
    }

    /** End the meeting, or hand the seat over in the colleagues room unless [everyone] is set. */
    fun end(everyone: Boolean = false): Job = scope.launch { close(everyone) }

    /** Ends the meeting when this device holds the host seat. */
    fun endForEveryone(): Job = scope.launch {
        val current = _state.value
        if (!current.holdsHost) return@launch
        // Passes true in every room, so the hand-over is skipped and the server end call gets
        // everyone = true.
        close(true)
    }

    /** Offer the host seat to another participant. */
    fun offerHost(identity: String, name: String): Job = scope.launch {
        val current = _state.value
        val room = current.room ?: return@launch
        val meetingId = current.meetingId ?: return@launch
        if (current.phase != HostPhase.HOSTING || !current.holdsHost) return@launch
        try {
            api.offer(room, meetingId, identity)
            // The pending offer and notice are recorded only after the server accepted the offer.
            _state.update { it.copy(pendingHostOffer = name, notice = HostNotice.Asked(name)) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            note(HostNotice.MoveFailed)
        }
    }

    /** Ask the server for the host seat. */
    fun takeHost(): Job = scope.launch { claimHost(ifVacant = false) }

    /** Clear the current notice. */
    fun dismissNotice() {
        _state.update { it.copy(notice = null) }
    }

    /** Admit a waiting request; false when not hosting. */
    fun admit(requestId: String, onBehalfOf: String? = null): Deferred<Boolean> = scope.async {
        if (_state.value.phase != HostPhase.HOSTING) return@async false
        lobby.admit(requestId, onBehalfOf)
    }

    /** Decline a waiting request; false when not hosting. */
    fun deny(requestId: String): Deferred<Boolean> = scope.async {
        if (_state.value.phase != HostPhase.HOSTING) return@async false
        lobby.decline(requestId)
    }

    /** Handle a host message received from the room. */
    fun receive(message: HostMessageWire): Job = scope.launch { receiveHostMessage(message) }

    /** Opens the host session and connects media; any failure leaves the state FAILED. */
    private suspend fun open() {
        val current = _state.value.phase
        // An open during hosting or ending is ignored. Recovery sets the phase to IDLE first so
        // that it can pass this check.
        if (current == HostPhase.HOSTING || current == HostPhase.ENDING) return
        // Replaces the whole state, dropping any earlier notice, failure or pending offer.
        _state.value = HostState(phase = HostPhase.STARTING, colleaguesRoom = colleaguesRoom)
        try {
            val opened = api.hostSession(device, requestedRoom)
            session = opened
            // Floored so the heartbeat never spins, e.g. a server value of 200 ms becomes 1000 ms.
            renewMs = opened.lease.renewAfterMs.coerceAtLeast(MIN_RENEW_MS)
            // A missing isHost counts as holding the seat.
            val holds = opened.connection.isHost ?: true
            _state.update {
                it.copy(
                    room = opened.room.slug,
                    meetingId = opened.connection.meetingId,
                    ownIdentity = opened.connection.ownerIdentity ?: opened.captions.publisherIdentity,
                    holdsHost = holds,
                    leaseExpiresAtMs = opened.lease.hostLeaseExpiresAt,
                )
            }
            val filed = filing
            var filingLost = false
            if (filed != null) {
                // Cleared before the call, so a later reopen never sends the filing again, even if
                // this call fails.
                filing = null
                try {
                    api.setCategory(opened.room.slug, opened.connection.meetingId, filed)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Reported once hosting has started.
                    filingLost = true
                }
            }

            // Connecting can return with media already failed. That is turned into an exception so
            // the catch below marks the state FAILED.
            media.connect(opened.room.slug, opened.connection, holds)
            (media.hostState.value as? HostMediaState.Failed)
                ?.let { throw MediaFailed(it.message) }

            if (holds) media.setHoldsHost(true, unmute = false)
            _state.update { it.copy(phase = HostPhase.HOSTING) }

            if (filingLost) note(HostNotice.FilingFailed)
            watchMedia()
            if (holds) {
                beginHeartbeat()
                beginTranscription()
            } else if (claimsHostOnJoin) {
                // Joined without the seat: claim it once, as requested.
                claimsHostOnJoin = false
                claimHost(ifVacant = false)
            }
            lobby.start(opened.room.slug)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            stopHosting()
            lobby.stop()
            _state.value = HostState(phase = HostPhase.FAILED, failure = describe(e))
        }
    }

    /**
     * Ends hosting. A holder in the colleagues room hands the seat over instead, unless
     * [everyone] is set; otherwise the meeting is ended server-side and finalized.
     */
    private suspend fun close(everyone: Boolean) {
        val phase = _state.value.phase
        if (phase != HostPhase.HOSTING && phase != HostPhase.STARTING) return
        // Waits for a running open to stop before changing state, so the two cannot overwrite each
        // other.
        opening?.takeIf { it.isActive }?.let {
            it.cancel()
            it.join()
        }
        // Uses the phase read before cancelling the open, but reads the seat fresh.
        if (phase == HostPhase.HOSTING && _state.value.holdsHost && colleaguesRoom && !everyone) {
            // If the hand-over fails, the device keeps hosting and the lobby keeps running.
            if (!handOver()) return // still hosting
            lobby.stop()
            stopHosting()
            session = null
            _state.value = HostState(phase = HostPhase.ENDED)
            return
        }
        lobby.stop()
        val current = _state.value
        val room = current.room
        val meetingId = current.meetingId
        if (!current.holdsHost || room == null || meetingId == null) {
            stopHosting()
            // Not holding the seat: nothing to end server-side.
            _state.value = HostState(phase = HostPhase.ENDED)
            return
        }
        _state.update { it.copy(phase = HostPhase.ENDING) }
        // Captured here because stopHosting resets transcribing to false.
        val wasTranscribing = current.transcribing
        try {
            api.end(room, meetingId, everyone)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Ending continues locally even if the server call fails.
        }
        stopHosting()
        // Finalization runs on its own so ending does not wait for it. Exactly one of transcriber
        // finalization or server finalization is requested.
        scope.launch {
            if (wasTranscribing && transcriber != null) {
                try {
                    transcriber.requestFinalization(room, meetingId)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
                return@launch
            }
            try {
                api.finalize(room, meetingId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        // The callback fires only when no room was requested.
        if (requestedRoom == null) {
            onOwnMeetingEnded(room, meetingId)
        }
        session = null
        _state.value = HostState(phase = HostPhase.ENDED)
    }

    /**
     * Watches host media through [MediaCollector]: failed media reopens hosting through
     * [mediaDidFail], ended media closes it through [roomClosed].
     */
    private fun watchMedia() {
        mediaWatch?.cancel()
        mediaWatch = scope.launch {
            // Seeded from the current value, so media already live when watching starts does not
            // beat at once.
            val live = Ref.BooleanRef().apply { element = media.hostState.value == HostMediaState.Live }
            media.hostState.collect(MediaCollector(live, this@RoomHost))
        }
    }

    internal suspend fun mediaDidFail(message: String) {
        // Guards against re-entry while a recovery is in progress.
        if (_state.value.phase != HostPhase.HOSTING || recovering) return
        recovering = true
        try {
            stopHosting()
            _state.update { it.copy(phase = HostPhase.IDLE) }
            open()
            if (_state.value.phase == HostPhase.FAILED && _state.value.failure == null) {
                _state.update { it.copy(failure = message) }
            }
        } finally {
            recovering = false
        }
    }

    internal suspend fun roomClosed() {
        if (_state.value.phase != HostPhase.HOSTING) return
        lobby.stop()
        stopHosting()
        session = null
        _state.value = HostState(phase = HostPhase.ENDED)
    }

    private suspend fun stopHosting() {
        heartbeat?.cancel()
        heartbeat = null
        mediaWatch?.cancel()
        mediaWatch = null
        if (_state.value.transcribing) {
            try {
                transcriber?.drain()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        // Clears the seat and lease but keeps room, meeting and phase.
        _state.update { it.copy(holdsHost = false, leaseExpiresAtMs = null, transcribing = false) }
        attempt { media.disconnect() }
    }

    /** Renews the host lease every [renewMs] while media is live; otherwise checks for a lapse. */
    private fun beginHeartbeat() {
        heartbeat?.cancel()
        heartbeat = scope.launch {
            while (isActive) {
                // Sleeps before each beat, so the first renewal comes renewMs after starting. A
                // renewMs updated by a beat applies to the next round.
                sleep(renewMs)
                // No renewal while media is not live, so the lease may run out and be flagged.
                if (media.hostState.value == HostMediaState.Live) beat()
                else checkLapse()
            }
        }
    }

    internal suspend fun beat() {
        val current = _state.value
        val room = current.room ?: return
        val meetingId = current.meetingId ?: return
        if (!current.holdsHost || current.phase != HostPhase.HOSTING ||
            media.hostState.value != HostMediaState.Live) return
        try {
            val beat = api.heartbeat(room, meetingId)
            // A refused beat keeps the seat locally and only checks whether the lease has run out.
            if (!beat.ok) {
                checkLapse()
                return
            }
            renewMs = beat.renewAfterMs.coerceAtLeast(MIN_RENEW_MS)
            _state.update { it.copy(leaseExpiresAtMs = beat.hostLeaseExpiresAt, leaseLapsed = false) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            checkLapse()
        }
    }

    private fun checkLapse() {
        val expires = _state.value.leaseExpiresAtMs ?: return
        // Expiry at exactly now counts as lapsed, e.g. expires 5000 with clock 5000. Only beat or
        // becomeHost clear the flag.
        if (expires <= clock()) _state.update { it.copy(leaseLapsed = true) }
    }

    /** Starts transcription for the current holder; a failure leaves it off. */
    private suspend fun beginTranscription() {
        val current = _state.value
        val transcriber = transcriber
        val room = current.room
        val meetingId = current.meetingId
        if (transcriber == null || room == null || meetingId == null ||
            !current.holdsHost || current.transcribing
        ) return
        try {
            // Falls back to the current time when the session has no start time.
            transcriber.begin(room, meetingId, session?.connection?.startedAt ?: clock())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        // Set only after begin succeeded.
        _state.update { it.copy(transcribing = true) }
    }

    private suspend fun receiveHostMessage(message: HostMessageWire) {
        val current = _state.value
        // Without an own identity no message can be matched, so all are ignored.
        val own = current.ownIdentity ?: return
        if (current.phase != HostPhase.HOSTING) return
        when (message.type) {
            HostMessageWireType.CHANGED -> {
                val identity = message.hostIdentity
                when {
                    identity == own && !current.holdsHost -> becomeHost(leaseExpiresAtMs = null)
                    identity != null && identity != own && current.holdsHost -> stopBeingHost()
                    identity == null && !current.holdsHost -> claimHost(ifVacant = true)
                }
                // Someone else holds the seat, so any offer this device made is over.
                if (identity != null && identity != own) {
                    _state.update { it.copy(pendingHostOffer = null) }
                }
            }
            HostMessageWireType.OFFERED -> {
                if (message.targetIdentity == own && !current.holdsHost) {
                    claimHost(ifVacant = false)
                }
            }
            HostMessageWireType.RELEASE_REQUESTED -> {
                if (message.hostIdentity == own && current.holdsHost) handOver()
            }
        }
    }

    /** Aligns the host seat with the lobby snapshot of the current meeting. */
    internal suspend fun reconcile(meeting: LobbySnapshotResponseMeeting?) {
        val current = _state.value
        val own = current.ownIdentity ?: return
        // Snapshots for another meeting, or arriving while not hosting, are ignored.
        if (current.phase != HostPhase.HOSTING || meeting == null || meeting.id != current.meetingId) return
        val now = clock()
        // First match wins. Taking up a seat the server says is ours comes before handing it over.
        when {
            meeting.hostIdentity == own && !current.holdsHost ->
                becomeHost(leaseExpiresAtMs = meeting.hostLeaseExpiresAt)
            meeting.hostIdentity == own && meeting.pendingHostIdentity != null &&
                (handOverRetryAfter == null || handOverRetryAfter!! <= now) -> {
                val cancelPending = handOver()
                if (!cancelPending) {
                    // Hand-over did not go through: wait before retrying.
                    handOverRetryAfter = now + HAND_OVER_RETRY_MS
                }
            }
            meeting.hostIdentity != own && meeting.hostIdentity != null && current.holdsHost ->
                stopBeingHost()
            !current.holdsHost && meeting.hostIdentity != own -> {
                // Vacant seat: claim it, at most once every VACANT_CLAIM_MS.
                val occupied = meeting.hostIdentity != null && meeting.hostLeaseExpiresAt > now
                val lastVacant = lastVacantClaimAt
                // e.g. a last claim at 50000 skips a claim at 58000 and allows one at 60000.
                if (!occupied && (lastVacant == null || now - lastVacant >= VACANT_CLAIM_MS)) {
                    // Stamped before claiming, so a failed claim is throttled too.
                    lastVacantClaimAt = now
                    claimHost(ifVacant = true)
                }
            }
        }
        // Re-read because the branches above may have changed the state.
        val offered = _state.value.pendingHostOffer
        // Neither an offer nor a pending host remains, so the offer was not taken. The notice is
        // shown only if this device still holds the seat.
        if (offered != null && meeting.hostOfferIdentity == null && meeting.pendingHostIdentity == null) {
            _state.update {
                it.copy(
                    pendingHostOffer = null,
                    notice = if (it.holdsHost) HostNotice.NotTaken(offered) else it.notice,
                )
            }
        }
    }

    private suspend fun claimHost(ifVacant: Boolean) {
        val current = _state.value
        val room = current.room
        val meetingId = current.meetingId
        if (room == null || meetingId == null || current.phase != HostPhase.HOSTING || current.holdsHost) return
        try {
            val result = api.claim(room, meetingId, device, ifVacant)
            if (result.status != HostMutationResponseStatus.HOST) {
                // Vacant-seat claims fail silently; only explicit claims show a notice.
                if (!ifVacant) note(HostNotice.AwaitingHandOver)
                return
            }
            becomeHost(leaseExpiresAtMs = result.hostLeaseExpiresAt)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (!ifVacant) note(HostNotice.TakeFailed)
        }
    }

    private fun note(notice: HostNotice) {
        _state.update { it.copy(notice = notice) }
    }

    private suspend fun becomeHost(leaseExpiresAtMs: Long?) {
        // Does nothing when the seat is already held or hosting has stopped, so repeated messages
        // are harmless.
        if (_state.value.holdsHost || _state.value.phase != HostPhase.HOSTING) return
        _state.update {
            it.copy(
                holdsHost = true,
                leaseExpiresAtMs = leaseExpiresAtMs ?: it.leaseExpiresAtMs,
                leaseLapsed = false,
                notice = null,
            )
        }
        media.setHoldsHost(true, unmute = true)
        beginHeartbeat()
        beginTranscription()
    }

    // Unlike stopHosting, media stays connected; only the seat is given up.
    private suspend fun stopBeingHost() {
        heartbeat?.cancel()
        heartbeat = null
        if (_state.value.transcribing) {
            try {
                transcriber?.drain()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        _state.update { it.copy(holdsHost = false, transcribing = false) }
        media.setHoldsHost(false, unmute = false)
    }

    /**
     * Mutes, drains and flushes transcription, then releases the seat. Returns true once the
     * seat is released; otherwise resumes hosting and returns false.
     */
    private suspend fun handOver(): Boolean {
        val current = _state.value
        val room = current.room ?: return false
        val meetingId = current.meetingId ?: return false
        if (!current.holdsHost) return false
        // Host media is turned off first, then transcription is drained and flushed, before the
        // seat is released.
        media.setHoldsHost(false, unmute = false)
        val transcriber = transcriber
        if (current.transcribing && transcriber != null) {
            try {
                transcriber.drain()
                _state.update { it.copy(transcribing = false) }
                // If the flush fails, the seat is not released.
                if (!transcriber.flush(room, meetingId)) return resumeHosting()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.update { it.copy(transcribing = false) }
                return resumeHosting()
            }
        }
        try {
            var result = api.release(room, meetingId)
            // Still reported as host: when ending or in the colleagues room, release once more.
            if (result.status == HostMutationResponseStatus.HOST &&
                (_state.value.phase == HostPhase.ENDING || colleaguesRoom)
            ) {
                result = api.release(room, meetingId)
            }
            // Still reported as host after the allowed releases, so the seat stays here.
            if (result.status == HostMutationResponseStatus.HOST) return resumeHosting()
            // The heartbeat stops only once the seat is actually released.
            heartbeat?.cancel()
            heartbeat = null
            _state.update { it.copy(holdsHost = false) }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            note(HostNotice.HandOverFailed)
            return resumeHosting()
        }
    }

    private suspend fun resumeHosting(): Boolean {
        // The heartbeat is still running here, since it is cancelled only after a successful
        // release.
        media.setHoldsHost(true, unmute = true)
        beginTranscription()
        return false
    }

    /** Raised when media reports a failure right after connecting. */
    private class MediaFailed(message: String) : Exception(message)

    companion object {
        /** Always an Android device; the width is not consulted. */
        fun device(smallestWidthDp: Int): HostDevice = HostDevice.ANDROID

        const val DEFAULT_RENEW_MS = 10_000L
        const val MIN_RENEW_MS = 1_000L
        const val VACANT_CLAIM_MS = 10_000L
        const val HAND_OVER_RETRY_MS = 30_000L
        /**
         * Matches the literal that colleaguesRoom compares against.
         */
        const val INTERNAL_ROOM = "team"

        /** Runs [block], ignoring failures but rethrowing cancellation. */
        internal inline fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }

        /**
         * API errors fall back to the operation name; other errors fall back to the class name.
         * The result is never null.
         */
        internal fun describe(e: Exception): String =
            if (e is StarlingsApiError) e.message ?: e.operation
            else e.message ?: e.javaClass.simpleName
    }
}
