/*
 * Runs one call from the lobby knock to the end. The guest path launches one coroutine that
 * knocks, waits for admission through socket pushes plus polling, exchanges the admission for
 * connection details and connects a LiveKit room; the host connect path skips the lobby and
 * reaches the same private connect. The scope runs on the main thread, so the mutable fields are
 * read and written there without locks. The preview room built for the camera preview becomes the
 * call room on connect. Room events, audio focus, lifecycle and timers all lead to refresh, which
 * rebuilds CallUi, and every exit runs end, which tears everything down in one place and publishes
 * Ended.
 */
package work.starlings.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.track.processing.video.VirtualBackgroundVideoProcessor
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.WebSocket
import work.starlings.android.background.BackgroundEffect
import work.starlings.android.background.BackgroundEffects
import work.starlings.android.background.CustomBackgroundStore
import work.starlings.android.background.WorkspaceBackgrounds
import work.starlings.android.host.HostMedia
import work.starlings.android.host.HostMediaState
import work.starlings.contracts.HostMessageWire
import work.starlings.contracts.wireJson

/**
 * Pause between knock attempts after a rate limit or a network error; knockUntilAnswered retries
 * with no cap on attempts.
 */
private const val KNOCK_RETRY_MILLISECONDS = 5_000L

/** Owns the lobby knock, the LiveKit room and the camera preview of a call. */
class CallSession(private val context: Context, api: LobbyApi) : HostMedia {
    /**
     * Replaced by retarget; the lobby calls read this field each time, so a retarget during
     * waiting sends later status polls to the new origin.
     */
    var api: LobbyApi = api
        private set
    /**
     * Delegates to the call log's current file; null whenever the log has none.
     */
    val logFile: File? get() = log.current

    /**
     * Switches to another workspace: new API origin, new workspace backgrounds and the preferred
     * effect recomputed for them. It neither touches a connected room nor reapplies the effect to
     * existing processors.
     */
    fun retarget(workspace: StarlingsWorkspace) {
        api = LobbyApi(workspace.apiOrigin)
        workspaceBackgrounds = WorkspaceBackgrounds(context, workspace.webOrigin)
        _backgroundEffect.value = workspaceBackgrounds.preferredEffect(customBackground.hasImage)
    }

    /**
     * Main.immediate keeps every launched block on the main thread, which lets the fields below go
     * without locks; SupervisorJob keeps one failing child from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The guest join coroutine; join refuses to start another while this one is active, and leave
     * cancels it.
     */
    private var job: Job? = null
    /**
     * Jobs bound to the connected room (event collection and periodic sampling); end cancels and
     * clears them.
     */
    private val callJobs = mutableListOf<Job>()
    /**
     * The connected call room; non-null guards the host connect, startPreview, and most handlers
     * that bail out without a call.
     */
    private var room: Room? = null
    /**
     * Room owning the camera preview before joining; connect takes it over as the call room and
     * clears this field.
     */
    private var previewRoom: Room? = null
    /**
     * Processor of the preview track; applyBackground discards results for any processor that is
     * no longer this one or callProcessor.
     */
    private var previewProcessor: VirtualBackgroundVideoProcessor? = null
    /**
     * Processor of the published call camera, swapped in by enableCamera and released by end.
     */
    private var callProcessor: VirtualBackgroundVideoProcessor? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val receivers = mutableListOf<BroadcastReceiver>()
    /**
     * Elapsed-realtime at successful connect, 0 otherwise; end turns it into the call duration, or
     * null when it stayed 0.
     */
    private var connectedAt = 0L
    private val log = CallLog(context)
    private val probe = AudioProbe()
    /**
     * Holds the active flag, so a call that outlives its process is reported as ended on the next
     * construction.
     */
    private val prefs = context.getSharedPreferences("call", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<CallState>(CallState.Idle)

    /** A call survived process death; get the user out of the dead stage. */
    init {
        // The flag is set after connecting and cleared by end, so finding it set means end never
        // ran for the last call.
        if (prefs.getBoolean(KEY_ACTIVE, false)) {
            prefs.edit().putBoolean(KEY_ACTIVE, false).apply()
            _state.value = CallState.Ended(resString(R.string.ended_process_death))
        }
        // Process-wide lifecycle: onStop fires when the whole app goes to the background, not when
        // a single activity stops.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) = onForeground()
                override fun onStop(owner: LifecycleOwner) = onBackground()
            }
        )
    }

    val state: StateFlow<CallState> = _state.asStateFlow()

    private val _ui = MutableStateFlow(CallUi())

    private val _hostMedia = MutableStateFlow<HostMediaState>(HostMediaState.Idle)
    /**
     * True while a call runs through the HostMedia connect path; gates every update to the host
     * media state and is reset by end.
     */
    private var hosting = false
    /**
     * While set, setMic ignores requests to turn the microphone on; turning it off still works.
     */
    private var micLocked = false
    /**
     * Shown beside the queue count in Waiting states.
     */
    private var ownerName: String? = null

    override val hostState: StateFlow<HostMediaState> = _hostMedia.asStateFlow()

    /**
     * One instance, so end can unregister the same listener that connect registered.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener(::onAudioFocus)
    val ui: StateFlow<CallUi> = _ui.asStateFlow()

    private val _preview = MutableStateFlow<LocalVideoTrack?>(null)
    val preview: StateFlow<LocalVideoTrack?> = _preview.asStateFlow()

    private val _meeting = MutableStateFlow<Meeting?>(null)
    val meeting: StateFlow<Meeting?> = _meeting.asStateFlow()
    private val _cameraPosition = MutableStateFlow(CameraPosition.FRONT)
    val cameraPosition: StateFlow<CameraPosition> = _cameraPosition.asStateFlow()

    val backgroundEffectsSupported: Boolean get() = backgroundEffects.supported
    private val backgroundEffects = BackgroundEffects(context)
    var workspaceBackgrounds = WorkspaceBackgrounds(context)
        private set
    /**
     * Elapsed-realtime when the app went to the background, 0 while it is in the foreground;
     * sample logs whether it is non-zero.
     */
    private var backgroundSince = 0L
    /**
     * Set only when onBackground turned a live camera off, so onForeground restores just that
     * case; setCamera clears it so an explicit user choice wins.
     */
    private var cameraPausedForBackground = false
    private val customBackground = CustomBackgroundStore(context)
    /**
     * Starts from the remembered preference, resolved by whether a custom image is stored.
     */
    private val _backgroundEffect = MutableStateFlow(
        workspaceBackgrounds.preferredEffect(customBackground.hasImage)
    )
    val backgroundEffect: StateFlow<BackgroundEffect> = _backgroundEffect.asStateFlow()
    private val _hasCustomBackground = MutableStateFlow(customBackground.hasImage)
    val hasCustomBackground: StateFlow<Boolean> = _hasCustomBackground.asStateFlow()

    val activeRoom: Room? get() = room
    val previewRenderRoom: Room? get() = previewRoom

    /**
     * Updates the capture defaults of both rooms so tracks created later start on this side, then
     * switches the live preview and call camera tracks in place.
     */
    fun selectCamera(position: CameraPosition) {
        _cameraPosition.value = position
        listOfNotNull(previewRoom, room).forEach { current ->
            current.videoTrackCaptureDefaults =
                current.videoTrackCaptureDefaults.copy(position = position)
        }
        _preview.value?.switchCamera(position = position)
        (room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack)
            ?.switchCamera(position = position)
        if (room != null) log.event("camera_flip")
    }

    /**
     * Does nothing while a preview exists or a call is connected. The preview room is created once
     * and kept across stop and start, and its capture defaults take the selected camera side
     * before the track is made.
     */
    fun startPreview() {
        if (_preview.value != null || room != null) return
        val target = previewRoom ?: LiveKit.create(context.applicationContext).also { previewRoom = it }

        target.videoTrackCaptureDefaults = target.videoTrackCaptureDefaults.copy(position = _cameraPosition.value)
        // The processor is attached when the track is created; the effect is filled in
        // asynchronously by applyBackground afterwards.
        val processor = backgroundEffects.makeProcessor(target)
        previewProcessor = processor
        val track = target.localParticipant.createVideoTrack(
            options = target.videoTrackCaptureDefaults,
            videoProcessor = processor
        )
        track.startCapture()
        _preview.value = track
        applyBackground(processor)
        // Loads workspace images in the background; once loaded, the preferred effect is
        // recomputed and reapplied to both processors.
        refreshWorkspaceBackgrounds()
    }

    /**
     * Frees only the track and its processor; previewRoom stays for reuse or for connect to take
     * over.
     */
    fun stopPreview() {
        _preview.value?.apply {
            stopCapture()
            dispose()
        }
        _preview.value = null
        backgroundEffects.release(previewProcessor)
        previewProcessor = null
    }

    /**
     * Resolves the request against the images actually present, publishes the resolved effect and
     * stores the unresolved request with workspaceBackgrounds, then reapplies to both processors;
     * a null processor is skipped.
     */
    fun setBackgroundEffect(effect: BackgroundEffect) {
        val resolved = BackgroundEffect.resolve(
            effect,
            customBackground.hasImage,
            workspaceBackgrounds.image != null
        )
        _backgroundEffect.value = resolved
        workspaceBackgrounds.remember(effect)
        if (room != null) {
            // Logs only the part of the encoded effect before its first colon.
            log.event("background", "effect" to BackgroundEffect.encode(resolved).substringBefore(':'))
        }
        applyBackground(previewProcessor)
        applyBackground(callProcessor)
    }

    /**
     * Saving runs on the IO dispatcher; only a successful save marks the image present and selects
     * it. A failure is returned inside the Result and is not thrown.
     */
    suspend fun useCustomBackground(uri: Uri): Result<Unit> {
        val saved: Result<Unit> = withContext(Dispatchers.IO) {
            runCatching { customBackground.save(uri) }
        }
        if (saved.isSuccess) {
            _hasCustomBackground.value = true
            setBackgroundEffect(BackgroundEffect.CustomImage)
        }
        return saved
    }

    fun removeCustomBackground() {
        customBackground.clear()
        _hasCustomBackground.value = false
        // Falls back to no effect only when the removed image was the effect in use.
        if (_backgroundEffect.value == BackgroundEffect.CustomImage) {
            setBackgroundEffect(BackgroundEffect.None)
        }
    }

    /**
     * Captures the effect now, builds its plate on the Default dispatcher, then applies it on main
     * only if that effect is still selected and the processor still belongs to the preview or the
     * call.
     */
    private fun applyBackground(processor: VirtualBackgroundVideoProcessor?) {
        if (processor == null) return
        val effect = _backgroundEffect.value
        scope.launch {
            val plate: Bitmap? = withContext(Dispatchers.Default) {
                backgroundEffects.plate(effect, workspaceBackgrounds, customBackground)
            }
            // A newer effect or a released processor makes this result stale.
            if (_backgroundEffect.value == effect &&
                (processor === previewProcessor || processor === callProcessor)
            ) {
                backgroundEffects.apply(processor, effect, plate)
            }
        }
    }

    private fun refreshWorkspaceBackgrounds(): Job = scope.launch {
        workspaceBackgrounds.refresh()
        _backgroundEffect.value = workspaceBackgrounds.preferredEffect(customBackground.hasImage)
        applyBackground(previewProcessor)
        applyBackground(callProcessor)
    }

    /**
     * Host path: connects with details supplied by the host, camera off, skipping the lobby. A
     * call while a room already exists is ignored.
     */
    override suspend fun connect(
        room: String,
        details: work.starlings.contracts.ConnectionDetails,
        microphoneAllowed: Boolean
    ) {
        if (this.room != null) return
        hosting = true
        // Without microphone permission the mic stays locked, so setMic cannot turn it on later.
        micLocked = !microphoneAllowed
        _hostMedia.value = HostMediaState.Connecting
        try {
            log.begin()
            log.event("host_connect", "companion" to !microphoneAllowed)
            slug = room
            connectedAt = 0L
            _state.value = CallState.Connecting
            // Copies the contracts type field by field into the session's own ConnectionDetails.
            val connection = ConnectionDetails(
                details.serverUrl,
                details.participantToken,
                details.meetingId,
                details.artifactToken,
                details.livekitRoom
            )
            connect(room, connection, microphoneAllowed, cameraOn = false)
            _hostMedia.value = HostMediaState.Live
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            _hostMedia.value = HostMediaState.Failed(exception.message ?: resString(R.string.error_join))
            hosting = false
            end(exception.message ?: resString(R.string.error_join))
        }
    }

    /**
     * Losing the host role mutes the microphone and locks it; gaining it unlocks, and unmutes only
     * when asked. Without a room, only the lock changes.
     */
    override suspend fun setHoldsHost(holds: Boolean, unmute: Boolean) {
        micLocked = !holds
        val local = room?.localParticipant ?: return
        if (!holds) local.setMicrophoneEnabled(false)
        else if (unmute) local.setMicrophoneEnabled(true)
        log.event("holds_host", "holds" to holds)
        refresh()
    }

    override suspend fun disconnect() {
        leave()
    }
    public var slug: String? = null
        private set

    /** Slug and meeting id of the connected meeting, if it has one. */
    var activeMeeting: Pair<String, String>? = null
        private set

    /**
     * Receives host.v1 messages sent by the server rather than by a participant, once they decode
     * and carry version 1.
     */
    var onHostMessage: ((HostMessageWire) -> Unit)? = null

    /**
     * Guest path in one coroutine: knock, wait for admission, exchange, connect. A call while the
     * previous join is still active is ignored.
     */
    internal fun join(
        link: RoomLink.Parsed,
        name: String,
        email: String,
        mic: Boolean,
        camera: Boolean,
        ownerName: String? = null,
        member: String? = null
    ) {
        if (job?.isActive == true) return
        this.ownerName = ownerName
        slug = link.slug
        connectedAt = 0L
        job = scope.launch {
            try {
                log.begin()
                log.event("knock")
                _state.value = CallState.Knocking
                var admission = knockUntilAnswered(
                    link,
                    JoinRequestBody(name, email, link.bookingToken, guestClient()),
                    member
                )
                // An expired admission knocks again and waits on the new knock; OVER means
                // awaitAdmission has already called end, so the coroutine just stops.
                while (true) {
                    when (awaitAdmission(link.slug, admission)) {
                        Admission.ADMITTED -> break
                        Admission.EXPIRED -> admission = knockUntilAnswered(
                            link,
                            JoinRequestBody(name, email, link.bookingToken, guestClient()),
                            member
                        )
                        Admission.OVER -> return@launch
                    }
                }
                log.event("admitted")
                _state.value = CallState.Connecting
                // Null means exchange has already ended the call with a lobby error message.
                val details = exchange(link.slug, admission) ?: return@launch
                connect(link.slug, details, mic, camera)
            } catch (exception: ApiError) {
                end(lobbyError(exception))
            } catch (exception: Exception) {
                // After leave cancels this job, isActive is false, so the cancellation is not
                // reported a second time; leave has already ended the state.
                if (isActive) end(exception.message ?: resString(R.string.error_join))
            }
        }
    }

    /**
     * Cancels the join first so its coroutine cannot carry on, then ends whatever exists, marked
     * as the user's own leaving.
     */
    fun leave() {
        job?.cancel()
        job = null
        end(resString(R.string.ended_left), left = true)
    }

    /** Withdraws from joining, whether knocking, waiting or connecting, back to the join form. */
    fun cancelJoining() {
        leave()
        reset()
    }

    fun cancelKnock() = cancelJoining()

    fun cancelWaiting() = cancelJoining()

    /**
     * Only an Ended state returns to Idle; any other state is left as it is.
     */
    fun reset() {
        if (_state.value is CallState.Ended) _state.value = CallState.Idle
    }

    /**
     * Turning the mic on is refused while locked; turning it off always goes ahead, then the UI is
     * rebuilt.
     */
    fun setMic(on: Boolean) = scope.launch {
        if (on && micLocked) return@launch
        room?.localParticipant?.setMicrophoneEnabled(on)
        refresh()
    }

    /**
     * An explicit choice clears the background pause, so returning to the foreground will not
     * override it.
     */
    fun setCamera(on: Boolean) = scope.launch {
        cameraPausedForBackground = false
        room?.let { room ->
            if (on) room.enableCamera() else room.localParticipant.setCameraEnabled(false)
        }
        log.event("camera", "on" to on)
        refresh()
    }

    fun flipCamera() {
        selectCamera(
            if (_cameraPosition.value == CameraPosition.FRONT) CameraPosition.BACK
            else CameraPosition.FRONT
        )
    }

    /**
     * Has an effect only when the room's audio handler is an AudioSwitchHandler; the UI is
     * refreshed either way.
     */
    fun selectAudio(device: AudioDevice) {
        (room?.audioHandler as? AudioSwitchHandler)?.selectDevice(device)
        refresh()
    }

    private fun guestClient(): GuestClient {
        // A smallest width of 600dp or more is reported as a tablet.
        val tablet = context.resources.configuration.smallestScreenWidthDp >= 600
        return GuestClient("android", if (tablet) "tablet" else "mobile")
    }

    /**
     * Retries every five seconds, for as long as it takes, on rate limiting (showing Waiting with
     * count 1) or on IO errors; any other ApiError propagates to join's handler.
     */
    private suspend fun knockUntilAnswered(
        parsed: RoomLink.Parsed,
        body: JoinRequestBody,
        invitation: String?
    ): Knock {
        while (true) {
            try {
                return api.knock(parsed.slug, body, invitation)
            } catch (exception: ApiError) {
                if (exception.code != "rate_limited") throw exception
                _state.value = CallState.Waiting(1, ownerName)
                delay(KNOCK_RETRY_MILLISECONDS)
            } catch (_: IOException) {
                log.event("knock_retry")
                delay(KNOCK_RETRY_MILLISECONDS)
            }
        }
    }

    /**
     * Combines socket pushes with polling. Each loop waits for a push or a timeout, then polls the
     * status. It returns ADMITTED or EXPIRED for the caller to act on; for a rejection, a removal
     * or an unknown status, it calls end and returns OVER.
     */
    private suspend fun awaitAdmission(slug: String, first: Knock): Admission {
        // Conflated, so several pushes between waits collapse into one wake-up.
        val signal = Channel<Unit>(Channel.CONFLATED)
        var status: String? = first.status
        var count = first.waitingCount
        var push: String? = null
        // Cleared by the socket's second callback, which shortens the wait between polls from 15
        // to 5 seconds.
        var patient = true
        var socket: WebSocket? = null
        try {
            socket = api.socket(
                slug,
                first,
                { pushed, pushedCount ->
                    scope.launch {
                        // Socket callbacks hop onto the main scope before touching these locals,
                        // so every read and write happens on one thread.
                        // A null status keeps the earlier push; a count only updates a Waiting
                        // already showing.
                        if (pushed != null) push = pushed
                        if (pushedCount != null && _state.value is CallState.Waiting) _state.value = CallState.Waiting(pushedCount, ownerName)
                        signal.send(Unit)
                    }
                },
                { scope.launch { patient = false } }
            )
            while (true) {
                when (status) {
                    "admitted", "joined" -> return Admission.ADMITTED
                    "rejected" -> { end(resString(R.string.ended_declined)); return Admission.OVER }
                    "removed" -> { end(resString(R.string.ended_removed)); return Admission.OVER }
                    "expired" -> return Admission.EXPIRED
                    "waiting" -> {
                        // Enters Waiting only once, with the current count; an existing Waiting is
                        // left for pushes to update.
                        if (_state.value !is CallState.Waiting) _state.value = CallState.Waiting(count, ownerName)
                        // Wait for a socket push or the poll interval, then poll the status.
                        withTimeoutOrNull(if (patient) 15_000 else 5_000) { signal.receive() }
                        val polled = try {
                            api.status(slug, first)
                        } catch (_: IOException) {
                            log.event("status_retry")
                            null
                        }
                        // A pushed non-waiting status wins over the poll, then the polled status,
                        // then the previous one. For example, a push of admitted beats a poll
                        // saying waiting, and a failed poll with no push keeps waiting.
                        status = push?.takeIf { it != "waiting" } ?: polled?.status ?: status
                        count = polled?.waitingCount ?: count
                    }
                    else -> { end(resString(R.string.ended_expired)); return Admission.OVER }
                }
            }
        } finally {
            // The socket is cancelled on every exit, including a return, an exception or
            // cancellation of the join.
            socket?.cancel()
        }
    }

    /**
     * Retries with a delay that doubles from 2s to a 30s cap: 2, 4, 8, 16, 30, 30. A 401, 403 or
     * 410 ends the call and returns null; other API errors and IO errors retry.
     */
    private suspend fun exchange(slug: String, first: Knock): ConnectionDetails? {
        var wait = 2_000L
        while (true) {
            try {
                return api.exchange(slug, first)
            } catch (exception: ApiError) {
                if (exception.status == 403 || exception.status == 410 || exception.status == 401) {
                    end(lobbyError(exception))
                    return null
                }
                log.event("exchange_retry", "status" to exception.status)
            } catch (_: IOException) {
                log.event("exchange_retry", "status" to null)
            }
            delay(wait)
            wait = (wait * 2).coerceAtMost(30_000)
        }
    }

    /**
     * Shared by both join paths. Order: stop the preview to free its track and processor, take
     * over the preview room, start the meeting and launch the event collector before connecting,
     * then publish InCall and enable media only after connect returns.
     */
    private suspend fun connect(slug: String, details: ConnectionDetails, microphone: Boolean, cameraOn: Boolean) {
        stopPreview()
        val currentRoom = previewRoom ?: LiveKit.create(context.applicationContext)
        previewRoom = null
        currentRoom.videoTrackCaptureDefaults =
            currentRoom.videoTrackCaptureDefaults.copy(position = _cameraPosition.value)
        room = currentRoom
        activeMeeting = details.meetingId?.let { slug to it }
        val meeting = Meeting(context, currentRoom, scope, api, slug, details, log)
        meeting.start()
        _meeting.value = meeting
        callJobs += scope.launch { currentRoom.events.collect { event -> onRoomEvent(event) } }
        val started = SystemClock.elapsedRealtime()
        currentRoom.connect(details.serverUrl, details.participantToken)
        log.event("connected", "connect_ms" to SystemClock.elapsedRealtime() - started)
        connectedAt = SystemClock.elapsedRealtime()
        // From here on, a process death leaves the flag set for the next init to report.
        prefs.edit().putBoolean(KEY_ACTIVE, true).apply()
        CallService.start(context)
        _state.value = CallState.InCall
        if (microphone) currentRoom.localParticipant.setMicrophoneEnabled(true)
        if (cameraOn) {
            currentRoom.enableCamera()
            // Reloads workspace images and reapplies the effect to the freshly created call
            // processor.
            refreshWorkspaceBackgrounds()
        }
        log.event("media", "mic" to microphone, "camera" to cameraOn)
        (currentRoom.audioHandler as? AudioSwitchHandler)?.run {
            registerAudioDeviceChangeListener { _, selected ->
                log.event("audio_route", "device" to selected?.routeKind)
                refresh()
            }
            registerOnAudioFocusChangeListener(focusListener)
        }
        // Undone by unwatchDevice inside end.
        watchDevice()
        // Samples call health every 10 seconds until end cancels callJobs.
        callJobs += scope.launch {
            while (isActive) {
                delay(10_000)
                sample()
            }
        }
        refresh()
    }

    /**
     * Disconnected and data events return before refresh: end has already cleared the room, and
     * data changes no tile. Every other event, including ignored ones, rebuilds the UI.
     */
    private fun onRoomEvent(event: RoomEvent) {
        when (event) {
            is RoomEvent.Disconnected -> {
                val reason = event.reason
                log.event("disconnected", "reason" to reason?.name)
                // A null reason gives the generic disconnected message; only a client-initiated
                // disconnect counts as leaving.
                end(reason.userMessage, left = reason == DisconnectReason.CLIENT_INITIATED)
                return
            }
            is RoomEvent.Reconnecting -> {
                log.event("reconnecting")
                _ui.value = _ui.value.copy(reconnecting = true)
                if (hosting) _hostMedia.value = HostMediaState.Reconnecting
            }
            is RoomEvent.Reconnected -> {
                log.event("reconnected")
                _ui.value = _ui.value.copy(reconnecting = false)
                if (hosting) _hostMedia.value = HostMediaState.Live
            }
            is RoomEvent.ParticipantConnected, is RoomEvent.ParticipantDisconnected -> {
                log.event("participants", "remote" to (room?.remoteParticipants?.size ?: 0))
            }
            is RoomEvent.DataReceived -> {
                if (event.topic == "host.v1") {
                    // Only data with no sending participant is decoded; malformed JSON becomes
                    // null and is dropped, as is any version other than 1.
                    val message = if (event.participant == null) runCatching {
                        wireJson.decodeFromString(
                            HostMessageWire.serializer(),
                            event.data.decodeToString()
                        )
                    }.getOrNull() else null
                    if (message != null && message.version == 1L)
                        onHostMessage?.invoke(message)
                } else {
                    // Every other topic goes to the running meeting, if any.
                    _meeting.value?.onData(event.topic, event.data, event.participant)
                }
                return
            }
            is RoomEvent.ConnectionQualityChanged -> {
                if (event.participant == room?.localParticipant) log.event("quality", "local" to event.quality.name)
            }
            else -> Unit
        }
        refresh()
    }

    private fun onAudioFocus(change: Int) {
        // Both permanent and transient loss count as taken; any other change, such as a gain,
        // clears it.
        val lost = change == AudioManager.AUDIOFOCUS_LOSS || change ==
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        log.event(if (lost) "audio_focus_lost" else "audio_focus", "change" to change)
        _ui.value = _ui.value.copy(audioTaken = lost)
        // Host state follows focus only during a call, so a late focus change after end leaves
        // Ended in place.
        if (hosting && _state.value == CallState.InCall)
            _hostMedia.value = if (lost) HostMediaState.Interrupted else HostMediaState.Live
    }

    /** Stops the preview and pauses the call camera while the app is in the background. */
    private fun onBackground() {
        backgroundSince = SystemClock.elapsedRealtime()
        stopPreview()
        val current = room ?: return
        log.event("background")
        // Only a camera that was on is paused, and the flag records it so onForeground turns back
        // on just that one.
        if (current.localParticipant.isCameraEnabled()) {
            cameraPausedForBackground = true
            scope.launch { current.localParticipant.setCameraEnabled(false) }
        }
    }

    private fun onForeground() {
        // The background duration is logged only if a call exists on return; the timestamp is
        // cleared either way.
        if (backgroundSince != 0L && room != null) {
            log.backgroundFor(SystemClock.elapsedRealtime() - backgroundSince)
        }
        backgroundSince = 0L
        val current = room ?: return
        log.event("foreground")
        if (cameraPausedForBackground) {
            cameraPausedForBackground = false
            scope.launch {
                // A failed restore is logged by exception type and is not retried.
                runCatching { current.enableCamera() }
                    .onFailure {
                        log.event("camera_restore_failed", "error" to it::class.java.simpleName)
                    }
                refresh()
            }
        }
    }

    /** Logs screen and network changes while the call runs. */
    private fun watchDevice() {
        val session = this

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context, received: Intent) {
                session.log.event(if (received.action == Intent.ACTION_SCREEN_OFF) "screen_off" else "screen_on")
            }
        }
        // Screen on and off broadcasts reach only receivers registered at runtime, so this one
        // lives for the call and is kept for unwatchDevice.
        context.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
        )
        receivers += receiver

        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = session.log.event("network_available")
            override fun onLost(network: Network) = session.log.event("network_lost")
        }.also(manager::registerDefaultNetworkCallback)
    }

    private fun unwatchDevice() {
        // Unregister failures are swallowed so end always finishes its teardown.
        receivers.forEach { runCatching { context.unregisterReceiver(it) } }
        receivers.clear()
        networkCallback?.let {
            runCatching { context.getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it) }
        }
        networkCallback = null
    }

    /**
     * The participant count includes the local one: two remote participants log 3.
     */
    private fun sample() {
        val current = room ?: return
        val ui = _ui.value
        log.sample(
            current.remoteParticipants.size + 1,
            probe.read(),
            arrayOf(
            "mic" to ui.micOn,
            "camera" to ui.cameraOn,
            "route" to ui.audioDevice?.routeKind,
            "reconnecting" to ui.reconnecting,
            "audio_taken" to ui.audioTaken,
            "background" to (backgroundSince != 0L),
            "quality" to current.localParticipant.connectionQuality.name
            )
        )
    }

    /**
     * Rebuilds the whole CallUi from the room: tiles, meeting facts, device list and media flags.
     * It does nothing without a room, so calls after end leave the reset CallUi alone.
     */
    private fun refresh() {
        val current = room ?: return
        val local = current.localParticipant
        syncProbe(current)
        // The local tile comes first, then each remote followed by its screen-share tile when one
        // is published and unmuted.
        val tiles = buildList {
            add(local.tile(isLocal = true))
            current.remoteParticipants.values.forEach { participant ->
                add(participant.tile(isLocal = false))
                participant.screenShare()?.let { screen ->
                    val owner = participant.name ?: resString(R.string.guest)
                    add(
                        Tile(
                            key = "${participant.identity?.value}:screen",
                            name = resString(R.string.screen_of, owner),
                            initialsOf = participant.name ?: "",
                            isLocal = false,
                            speaking = false,
                            video = screen,
                            screenShare = true
                        )
                    )
                }
            }
        }
        val audio = current.audioHandler as? AudioSwitchHandler
        val meeting = _meeting.value
        // Adds the meeting's hand, host and client facts to each camera tile.
        val enrichedTiles = if (meeting == null) tiles
        else tiles.map { tile ->
            val participant = if (tile.isLocal) local
            else current.remoteParticipants.values.firstOrNull { it.identity?.value == tile.key }
            // Screen tiles, and remote tiles whose key matches no identity, keep their plain form;
            // the local tile is matched directly.
            if (participant == null || tile.screenShare) tile else tile.copy(
                handRaisedAt = meeting.handRaisedAt(participant),
                host = meeting.isHost(participant),
                facts = ParticipantClient.facts(participant.metadata)
            )
        }
        val ui = _ui.value
        _ui.value = ui.copy(
            tiles = enrichedTiles,
            micOn = local.isMicrophoneEnabled(),
            cameraOn = local.isCameraEnabled(),
            audioDevices = audio?.availableAudioDevices.orEmpty(),
            audioDevice = audio?.selectedAudioDevice,
            reconnecting = ui.reconnecting,
            handRaised = enrichedTiles.firstOrNull { it.isLocal }?.handRaisedAt != null,
            audioTaken = ui.audioTaken
        )
    }

    /** Attaches the probe to every audio track in the room and detaches the rest. */
    private fun syncProbe(current: Room) {
        val live = LinkedHashSet<String>()

        fun tap(participant: Participant, isLocal: Boolean) {
            participant.audioTrackPublications.forEach { (publication, track) ->
                val audio = track as? AudioTrack ?: return@forEach
                // Sids seen in this pass; every attached track not in the set is detached
                // afterwards.
                live.add(publication.sid)
                probe.attach(publication.sid, audio, isLocal)
            }
        }

        tap(current.localParticipant, isLocal = true)
        current.remoteParticipants.values.forEach { tap(it, isLocal = false) }
        probe.detachExcept(live)
    }

    /**
     * Camera video is shown only when published and unmuted; otherwise the tile has none.
     */
    private fun Participant.tile(isLocal: Boolean): Tile {
        val video = getTrackPublication(Track.Source.CAMERA)
            ?.takeUnless { it.muted }
            ?.track as? VideoTrack
        // The local tile is always labelled as you; a blank or missing remote name falls back to
        // the guest label. The key prefers the identity and falls back to that label.
        val fallback = if (isLocal) resString(R.string.you)
        else name?.takeIf { it.isNotBlank() } ?: resString(R.string.guest)
        return Tile(
            key = identity?.value ?: fallback,
            name = fallback,
            initialsOf = name ?: "",
            isLocal = isLocal,
            speaking = isSpeaking,
            video = video,
            screenShare = false,
            quality = CallQuality.from(connectionQuality.name)
        )
    }

    private fun Participant.screenShare(): VideoTrack? = getTrackPublication(Track.Source.SCREEN_SHARE)
        ?.takeUnless { it.muted }
        ?.track as? VideoTrack

    /**
     * Single teardown for every exit. It reads the prior state first because whether Ended is
     * published, and its flags, depend on it, and samples once more while the room exists. Run
     * again when already Ended or Idle, it tears down but publishes no new state.
     */
    private fun end(reason: String, left: Boolean = false) {
        val wasActive = _state.value !is CallState.Ended && _state.value !is CallState.Idle
        val wasInCall = _state.value is CallState.InCall
        if (room != null) sample()
        callJobs.forEach { it.cancel() }
        callJobs.clear()
        (room?.audioHandler as? AudioSwitchHandler)?.unregisterOnAudioFocusChangeListener(focusListener)
        probe.detachAll()
        _meeting.value?.stop()
        _meeting.value = null
        unwatchDevice()
        room?.disconnect()
        room?.release()
        room = null
        backgroundEffects.release(callProcessor)
        callProcessor = null
        activeMeeting = null
        cameraPausedForBackground = false
        prefs.edit().putBoolean(KEY_ACTIVE, false).apply()
        CallService.stop(context)
        _ui.value = CallUi()
        if (hosting) _hostMedia.value = HostMediaState.Ended
        hosting = false
        micLocked = false
        val duration = connectedAt.takeIf { it != 0L }?.let { SystemClock.elapsedRealtime() - it }
        connectedAt = 0L
        // The last flag is true for an end that came before reaching the call and not by leaving,
        // such as a declined knock.
        if (wasActive) _state.value = CallState.Ended(reason, log.end(reason), slug, duration, left, !left && !wasInCall)
    }

    /**
     * A fresh track gets its own processor. Only a successful publish makes it the call processor,
     * releasing the old one; otherwise the track and the processor are freed.
     */
    private suspend fun Room.enableCamera() {
        // A camera track that is already published only needs to be re-enabled.
        if (localParticipant.getTrackPublication(Track.Source.CAMERA) != null) {
            localParticipant.setCameraEnabled(true)
            return
        }
        val processor = backgroundEffects.makeProcessor(this)
        val track = localParticipant.createVideoTrack(
            options = videoTrackCaptureDefaults,
            videoProcessor = processor
        )
        track.startCapture()
        if (localParticipant.publishVideoTrack(track)) {
            backgroundEffects.release(callProcessor)
            callProcessor = processor
            applyBackground(processor)
        } else {
            track.stopCapture()
            track.dispose()
            backgroundEffects.release(processor)
        }
    }

    /** User-facing message for why the room disconnected. */
    private val DisconnectReason?.userMessage: String
        get() = when (this) {
            DisconnectReason.ROOM_DELETED, DisconnectReason.ROOM_CLOSED -> resString(R.string.ended_meeting)
            DisconnectReason.PARTICIPANT_REMOVED -> resString(R.string.ended_removed)
            DisconnectReason.CLIENT_INITIATED -> resString(R.string.ended_left)
            DisconnectReason.DUPLICATE_IDENTITY -> resString(R.string.ended_other_device)
            else -> resString(R.string.ended_disconnected)
        }

    /**
     * Known codes map to their own messages; otherwise a 404 means no room, then the error's own
     * message, then the generic join error.
     */
    private fun lobbyError(error: ApiError): String = when (error.code) {
        "guest_not_admitted" -> resString(R.string.error_not_admitted)
        "guest_removed" -> resString(R.string.ended_removed)
        "lobby_credentials_invalid" -> resString(R.string.ended_expired)
        "meeting_ended" -> resString(R.string.ended_meeting)
        "rate_limited" -> resString(R.string.error_host_unavailable)
        else -> if (error.status == 404) resString(R.string.error_no_room)
        else error.message ?: resString(R.string.error_join)
    }

    /**
     * Short route tags for the log.
     */
    private val AudioDevice.routeKind: String
        get() = when (this) {
            is AudioDevice.Speakerphone -> "speaker"
            is AudioDevice.WiredHeadset -> "wired"
            is AudioDevice.BluetoothHeadset -> "bluetooth"
            is AudioDevice.Earpiece -> "earpiece"
            else -> "other"
        }

    private fun resString(id: Int, vararg args: Any): String = context.getString(id, *args)

    private companion object {
        const val KEY_ACTIVE = "active"
    }

    /**
     * Outcome of awaitAdmission: join the call, knock again, or stop because end has already run.
     */
    private enum class Admission { ADMITTED, EXPIRED, OVER }
}
