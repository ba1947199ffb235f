// Stand-in for io.livekit.android.room.Room (io.livekit:livekit-android). The real room needs native
// WebRTC and a LiveKit media server; this one joins the room relay of the stand-in control service
// over a WebSocket at "<url>/rtc?access_token=<token>": it learns who is in the room, hears them join,
// leave and change (attributes, published tracks), and sends and receives data messages and text streams. No media.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.datastream.TextStreamInfo
import io.livekit.android.room.datastream.TextStreamReceiver
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import livekit.org.webrtc.EglBase
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Room(context: Context) {
    class LKObjects(val eglBase: EglBase)

    var videoTrackCaptureDefaults = LocalVideoTrackOptions()
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(remotes) { LinkedHashMap(remotes) }
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 1024)
    val events = EventListenable<RoomEvent>(flow)
    val audioHandler: AudioHandler = AudioSwitchHandler(context)
    val lkObjects = LKObjects(EglBase())
    private val textHandlers = ConcurrentHashMap<String, (TextStreamReceiver, Participant.Identity) -> Unit>()
    private val scope = CoroutineScope(Dispatchers.Main)

    @Volatile
    private var socket: WebSocket? = null

    /** Joins the room; returns once the relay has answered with who is there, or throws. */
    suspend fun connect(url: String, token: String) {
        val joined = CompletableDeferred<Unit>()
        open(url, token, joined)
        joined.await()
        audioHandler.start()
    }

    fun disconnect() {
        val open = socket ?: return
        socket = null
        open.close(1000, null)
        closed(DisconnectReason.CLIENT_INITIATED)
    }

    fun release() = disconnect()

    fun registerTextStreamHandler(topic: String, handler: (TextStreamReceiver, Participant.Identity) -> Unit) {
        textHandlers[topic] = handler
    }

    fun unregisterTextStreamHandler(topic: String) {
        textHandlers.remove(topic)
    }

    internal fun relayText(info: TextStreamInfo, text: String): Boolean = socket?.send(
        buildJsonObject {
            put("type", "text"); put("topic", info.topic); put("id", info.id)
            put("timestamp", info.timestampMs); put("text", text)
        }.toString()
    ) ?: false

    internal fun relayData(data: ByteArray, reliability: DataPublishReliability, topic: String?): Boolean = socket?.send(
        buildJsonObject {
            put("type", "data"); put("topic", topic); put("reliable", reliability == DataPublishReliability.RELIABLE)
            put("payload", Base64.getEncoder().encodeToString(data))
        }.toString()
    ) ?: false

    private fun open(url: String, token: String, joined: CompletableDeferred<Unit>) {
        val request = Request.Builder().url("${url.trimEnd('/')}/rtc?access_token=$token").build()
        // Held while the socket is stored, so an answer that comes first waits for it (current()).
        synchronized(this) { socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (current(webSocket)) receive(Json.parseToJsonElement(text).jsonObject, joined)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                onFailure(webSocket, IllegalStateException("relay closed: $reason"), null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!current(webSocket)) return
                socket = null
                if (joined.isActive) joined.completeExceptionally(t) else reconnect(url, token)
            }
        }) }
    }

    private fun current(webSocket: WebSocket) = synchronized(this) { webSocket === socket }

    /** A lost relay connection is tried again three times, a second apart, before the room gives up. */
    private fun reconnect(url: String, token: String) = scope.launch {
        flow.emit(RoomEvent.Reconnecting(this@Room))
        repeat(3) {
            delay(1_000)
            val joined = CompletableDeferred<Unit>()
            open(url, token, joined)
            if (runCatching { joined.await() }.isSuccess) {
                flow.emit(RoomEvent.Reconnected(this@Room))
                return@launch
            }
        }
        closed(null)
    }

    private fun closed(reason: DisconnectReason?) {
        audioHandler.stop()
        synchronized(remotes) { remotes.clear() }
        flow.tryEmit(RoomEvent.Disconnected(this, null, reason))
    }

    private fun receive(message: JsonObject, joined: CompletableDeferred<Unit>) {
        val from = message["from"]?.jsonPrimitive?.contentOrNull?.let(Participant::Identity)
        when (message["type"]?.jsonPrimitive?.content) {
            "join" -> {
                localParticipant.update(message.getValue("participant").jsonObject)
                val others = message.getValue("others").jsonArray.map { remote(it.jsonObject) }
                synchronized(remotes) {
                    remotes.clear()
                    others.forEach { remotes[it.identity!!] = it }
                }
                joined.complete(Unit)
            }
            "participant_joined" -> {
                val participant = remote(message.getValue("participant").jsonObject)
                synchronized(remotes) { remotes[participant.identity!!] = participant }
                flow.tryEmit(RoomEvent.ParticipantConnected(this, participant))
            }
            "participant_left" -> synchronized(remotes) { remotes.remove(from) }
                ?.let { flow.tryEmit(RoomEvent.ParticipantDisconnected(this, it)) }
            "participant_updated" -> {
                val update = message.getValue("participant").jsonObject
                val identity = Participant.Identity(update.getValue("identity").jsonPrimitive.content)
                val participant = if (identity == localParticipant.identity) localParticipant
                else synchronized(remotes) { remotes[identity] } ?: return
                participant.update(update)
                // Name, metadata and track changes also land here and raise only
                // ParticipantAttributesChanged, where the LiveKit SDK raises its own name,
                // metadata and track published or unpublished events.
                flow.tryEmit(RoomEvent.ParticipantAttributesChanged(this, participant))
            }
            "data" -> flow.tryEmit(
                RoomEvent.DataReceived(
                    this,
                    Base64.getDecoder().decode(message.getValue("payload").jsonPrimitive.content),
                    from?.let { synchronized(remotes) { remotes[it] } },
                    message["topic"]?.jsonPrimitive?.contentOrNull,
                )
            )
            "text" -> {
                val topic = message.getValue("topic").jsonPrimitive.content
                val info = TextStreamInfo(
                    message.getValue("id").jsonPrimitive.content,
                    topic,
                    message.getValue("timestamp").jsonPrimitive.content.toLong(),
                )
                textHandlers[topic]?.invoke(TextStreamReceiver(info, flowOf(message.getValue("text").jsonPrimitive.content)), from ?: return)
            }
            "leave" -> {
                val open = socket ?: return
                socket = null
                open.close(1000, null)
                closed(message["reason"]?.jsonPrimitive?.contentOrNull?.let(DisconnectReason::valueOf))
            }
        }
    }

    private fun remote(json: JsonObject) =
        RemoteParticipant(json.getValue("identity").jsonPrimitive.content).apply { update(json) }

    private fun Participant.update(json: JsonObject) {
        identity = Participant.Identity(json.getValue("identity").jsonPrimitive.content)
        name = json["name"]?.jsonPrimitive?.contentOrNull
        metadata = json["metadata"]?.jsonPrimitive?.contentOrNull
        attributes = json["attributes"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty()
        // A remote participant's tracks are the ones the relay lists; the local ones are its own.
        if (this is RemoteParticipant) json["tracks"]?.jsonArray?.map { Track.Source.valueOf(it.jsonPrimitive.content) }?.let { sources ->
            publications.keys.retainAll(sources.toSet())
            sources.forEach { publications.getOrPut(it) { TrackPublication(it, if (it == Track.Source.MICROPHONE) AudioTrack(it.name) else VideoTrack(it.name)) } }
        }
    }

    private companion object {
        val http = OkHttpClient()
    }
}
