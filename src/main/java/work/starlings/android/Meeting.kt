/*
 * Runs one meeting's in-call features over a LiveKit room: chat, chat images, emoji reactions,
 * chat-message reactions, captions, moderation notices, raised hands and link previews. Incoming
 * traffic arrives either through the `lk.chat` text-stream handler that `start` registers or
 * through `onData`, which routes data packets by topic into private helpers. Those helpers replace
 * the contents of StateFlows (chat, unread, notice, captions, flying), which the UI collects.
 * Outgoing actions update local state at once, then publish from coroutines on the shared scope.
 * Image, hand and preview calls need both `details.meetingId` and `details.artifactToken`, and
 * most of them quietly do nothing when either is missing.
 */
package work.starlings.android

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import io.livekit.android.room.Room
import io.livekit.android.room.datastream.StreamTextOptions
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.DataPublishReliability
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import work.starlings.contracts.LinkPreview

/**
 * In-meeting chat, chat images, reactions, captions, moderation notices, raised hands and link
 * previews, all carried over the one LiveKit [room].
 */
class Meeting(
    private val context: Context,
    internal val room: Room,
    private val scope: CoroutineScope,
    private val api: LobbyApi,
    private val slug: String,
    private val details: ConnectionDetails,
    private val log: CallLog,
) {
    // ── Chat ─────────────────────────────────────────────────────────────────────────────────────

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The whole list is replaced on each change and kept sorted by `atMs`, so collectors always
     * get a new, ordered snapshot.
     */
    private val _chat = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chat: StateFlow<List<ChatMessage>> = _chat.asStateFlow()

    /**
     * Counts remote messages added while `chatOpen` is false; only `addChat` raises it.
     */
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()

    var chatOpen = false
        /** Opening the chat counts as having read what arrived. */
        set(open) {
            field = open
            if (open) _unread.value = 0
        }

    /** Collects incoming `lk.chat` text streams into the chat. */
    fun start() {
        // The handler runs per incoming stream; each stream gets its own coroutine, so a slow
        // stream does not hold up others.
        room.registerTextStreamHandler("lk.chat") { reader, identity ->
            scope.launch {
                // The whole stream is collected before anything is shown, so a message appears
                // only once it is complete.
                val text = reader.flow.toList().joinToString("")
                // The sender may already have left, giving null here; `nameOf` then falls back to
                // the raw identity.
                val participant = room.remoteParticipants[identity]
                addChat(
                    id = reader.info.id,
                    atMs = reader.info.timestampMs,
                    from = nameOf(participant, identity.value),
                    isLocal = false,
                    text = text,
                )
            }
        }
    }

    fun stop() {
        try {
            room.unregisterTextStreamHandler("lk.chat")
        } catch (t: Throwable) {
            // Best-effort: a failure to unregister is ignored.
        }
    }

    /** A data packet arrived; its topic decides how it is handled. */
    fun onData(topic: String?, data: ByteArray, from: RemoteParticipant?) {
        // Every topic's payload is treated as UTF-8 JSON; a malformed payload makes `decode`
        // return null and the packet is dropped.
        val text = data.decodeToString()
        when (topic) {
            "reactions.v1" -> {
                val packet = decode<ReactionPacket>(text) ?: return
                from ?: return // ambient reactions are identity-bearing: never unstamped
                // Both checks must pass: a packet of version 2, or one carrying an emoji outside
                // the palette, is ignored even when it comes from a known sender.
                if (packet.version != 1 || !Reactions.palette.contains(packet.emoji)) return
                fly(emoji = packet.emoji, from = from)
            }
            // Chat reactions fold into each message's `reactions` state; packets without a sender
            // identity, of another version or outside the palette are dropped.
            "chat-reactions.v1" -> {
                val packet = decode<ChatReactionPacket>(text) ?: return
                val sender = from?.identity?.value ?: return
                if (packet.version != 1 ||
                    !Reactions.palette.contains(packet.emoji)
                ) return
                applyChatReaction(packet.messageId, packet.emoji, sender, packet.on)
            }
            // The legacy chat topic. The sender's id and timestamp are kept, so a message that also
            // arrives on `lk.chat` is shown once; packets flagged `ignoreLegacy` are skipped.
            "lk-chat-topic" -> {
                val legacy = decode<LegacyChat>(text) ?: return
                if (legacy.ignoreLegacy == true) return
                val participant = from ?: return
                addChat(
                    id = legacy.id,
                    atMs = legacy.timestamp,
                    from = nameOf(participant, participant.identity?.value),
                    isLocal = false,
                    text = legacy.message,
                )
            }
            "moderation.v1" -> {
                // Accepted only when no participant sent it.
                if (from != null) return
                // A packet with an undecodable body is dropped before any notice or mute happens.
                val packet = decode<ModerationPacket>(text) ?: return
                if (packet.type == "audio.muted") {
                    // Muting runs in the background, so the notice below is set before the
                    // microphone is actually off.
                    scope.launch { room.localParticipant.setMicrophoneEnabled(false) }
                }
                // Any other type sets the notice to null, which also clears a notice that was
                // already showing.
                _notice.value = when (packet.type) {
                    "audio.muted" -> context.getString(R.string.notice_muted, packet.by)
                    "screenshare.stopped" -> context.getString(R.string.notice_screen_stopped, packet.by)
                    else -> null
                }
                log.event("moderation", "type" to packet.type)
            }
            "captions.v1" -> {
                val packet = decode<CaptionPacket>(text) ?: return
                if (packet.version != 1) return
                // When `from` is null, a null identity is passed, so `Contracts` alone decides
                // whether unattributed captions are accepted.
                if (!Contracts.acceptsCaptionPublisher(from?.identity?.value)) return
                addCaption(packet.segment)
            }
            else -> {}
        }
    }

    /** The current meeting notice, if any. */
    private val _notice = MutableStateFlow<String?>(null)
    /**
     * Written by moderation packets, `report`, failed hand changes and `dismissNotice`; the last
     * write wins.
     */
    val notice: StateFlow<String?> = _notice.asStateFlow()

    fun dismissNotice() { _notice.value = null }

    /** Shows [message] as the current notice. */
    fun report(message: String) { _notice.value = message }

    /**
     * Returns true once the text passes validation, before anything has been published; a failure
     * to publish is not reported back.
     */
    fun send(text: String): Boolean {
        val body = text.trim()
        // The limit counts UTF-8 bytes, not characters: for example, a single emoji of four bytes
        // uses four of `CHAT_MAX_BYTES`.
        if (body.isEmpty() || body.toByteArray().size > Contracts.CHAT_MAX_BYTES) return false
        scope.launch {
            val me = room.localParticipant
            // If the stream send fails, `getOrNull` yields null and a random UUID and the wall
            // clock stand in, so the legacy copy and the local bubble still share one id.
            val info = me.sendText(body, StreamTextOptions(topic = "lk.chat"))
                .getOrNull()
            val mid = info?.id ?: UUID.randomUUID().toString()
            val timestampMs = info?.timestampMs ?: System.currentTimeMillis()
            // The legacy copy carries `ignoreLegacy = true`, so this class's own `lk-chat-topic`
            // handler skips it, while other listeners on that topic get the same id and timestamp.
            me.publishData(
                json.encodeToString(LegacyChat(id = mid, timestamp = timestampMs, message = body, ignoreLegacy = true)).toByteArray(),
                DataPublishReliability.RELIABLE,
                topic = "lk-chat-topic",
            )
            // Our own message is added directly, since our own text stream is not fed back to us;
            // `isLocal = true` keeps it out of the unread count.
            addChat(
                id = mid,
                atMs = timestampMs,
                from = context.getString(R.string.you),
                isLocal = true,
                text = body,
            )
            log.event("chat_sent", "bytes" to body.toByteArray().size)
        }
        return true
    }

    // ── Chat images: uploaded, then sent as a chat message carrying their URL ───────────────────

    private val _sendingImages = MutableStateFlow(0)
    /**
     * The number of image sends in progress, so two overlapping picks show 2.
     */
    val sendingImages: StateFlow<Int> = _sendingImages.asStateFlow()

    private val _chatError = MutableStateFlow<String?>(null)
    val chatError: StateFlow<String?> = _chatError.asStateFlow()

    fun clearChatError() { _chatError.value = null }

    /** The chat image id that [text] refers to, if any. */
    fun chatImageId(text: String): String? =
        details.meetingId?.let { MeetingChatImage.idOf(text, slug, it) }

    fun sendImage(uri: Uri) {
        _chatError.value = null
        val meeting = details.meetingId
        val token = details.artifactToken
        if (meeting == null || token == null) {
            _chatError.value = context.getString(R.string.chat_image_send_failed)
            return
        }
        // Raised before the coroutine starts and lowered in the `finally`, so the count covers
        // every exit path, including early returns for unreadable or refused data.
        _sendingImages.value += 1
        scope.launch {
            try {
                val data = readImage(uri)
                if (data == null) {
                    _chatError.value = context.getString(R.string.chat_image_unreadable)
                    return@launch
                }
                // Refusals are checked on the bytes that were read, so an oversized source is
                // caught even though `readImage` stopped reading partway through it.
                when (MeetingChatImage.refusal(data)) {
                    MeetingChatImage.Refusal.TOO_LARGE ->
                        { _chatError.value = context.getString(R.string.chat_image_too_large); return@launch }
                    MeetingChatImage.Refusal.WRONG_TYPE ->
                        { _chatError.value = context.getString(R.string.chat_image_wrong_type); return@launch }
                    null -> {}
                }
                // If no content type can be found, the coroutine ends without setting an error.
                val contentType = MeetingChatImage.contentType(data) ?: return@launch
                val uploaded = try {
                    api.uploadChatImage(slug, meeting, token, data, contentType)
                } catch (e: ApiError) {
                    // Show the error code the service sent, or a generic failure without one.
                    val code = e.code?.takeIf { it.isNotBlank() } ?: context.getString(R.string.chat_image_send_failed)
                    _chatError.value = code
                    log.event("chat_image_refused", "status" to e.status)
                    return@launch
                } catch (e: CancellationException) {
                    // Rethrown so the generic catch below does not swallow cancellation of the
                    // scope.
                    throw e
                } catch (_: Exception) {
                    _chatError.value = context.getString(R.string.chat_image_send_failed)
                    return@launch
                }
                // Cache the decoded bitmap so our own bubble renders without downloading it again.
                decodeChatImage(data)?.let { images[uploaded.id] = it }
                // The uploaded URL goes through the ordinary `send` path, so it is subject to the
                // same trim and byte limit as typed text; if it fails, the image is cached but no
                // message is sent.
                if (send(uploaded.url)) {
                    log.event("chat_image_sent", "bytes" to data.size)
                } else {
                    _chatError.value = context.getString(R.string.chat_image_send_failed)
                }
            } finally {
                _sendingImages.value -= 1
            }
        }
    }

    /** Decoded chat images by id. */
    private val images = mutableMapOf<String, ImageBitmap>()
    /**
     * Holds downloads still in flight, keyed by image id, so that callers arriving during a
     * download await the same `Deferred`.
     */
    private val imageLoads = mutableMapOf<String, Deferred<ImageBitmap?>>()

    /** Concurrent requests for the same uncached image share one download. */
    suspend fun chatImage(id: String): ImageBitmap? {
        images[id]?.let { return it }
        val meeting = details.meetingId ?: return null
        val token = details.artifactToken ?: return null
        // Only the first caller for an id creates the async download; later callers get the
        // existing entry.
        val load = imageLoads.getOrPut(id) {
            scope.async {
                val bytes = api.chatImage(slug, meeting, token, id) ?: return@async null
                decodeChatImage(bytes)
            }
        }
        // The entry is removed whether the load succeeds, returns null or throws, so a null or
        // failed result is never cached and the next request downloads again.
        val bitmap = try { load.await() } finally { imageLoads.remove(id) }
        if (bitmap != null) images[id] = bitmap
        return bitmap
    }

    /** Reads the chosen document, stopping once it has grown past 8 MiB. */
    private suspend fun readImage(uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                // The check runs before each read, so the result can exceed `MAX_BYTES` by up to
                // one 64 KiB buffer; a source that is too large therefore stays recognisably too
                // large.
                while (out.size() <= MeetingChatImage.MAX_BYTES) {
                    // A negative return from `read` means end of stream and ends the loop.
                    val read = stream.read(buffer).takeIf { it >= 0 } ?: break
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
        }.getOrNull()
    }

    /** Reads the bounds first and samples down to at most 2048 px, so a huge image cannot force a giant allocation. */
    private suspend fun decodeChatImage(data: ByteArray): ImageBitmap? = withContext(Dispatchers.Default) {
        // Any decode failure becomes null, which callers treat as having no image.
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            // The bounds pass allocates no pixels; a width or height of zero or less means the
            // bytes are not an image that BitmapFactory can decode.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
            var sample = 1
            // The sample size doubles until the longer side fits: for 5000×3000, 5000/1 and 5000/2
            // = 2500 are both over 2048, and 5000/4 = 1250 is not, so the decode is at about
            // 1250×750.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
            BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
        }.getOrNull()
    }

    // ── Reactions ────────────────────────────────────────────────────────────────────────────────

    private val lastReactionFrom = mutableMapOf<String, Long>()
    /**
     * A single throttle for our own reactions; remote senders are throttled per identity in
     * `lastReactionFrom`.
     */
    private var lastReactionAt = 0L

    /** Only our own sends are shown here — the rest arrive on the data channel through [onData]. */
    fun react(emoji: String) {
        val now = SystemClock.elapsedRealtime()
        // `elapsedRealtime` is monotonic, so a change to the wall clock cannot lift or extend the
        // throttle.
        if (!Reactions.palette.contains(emoji) || now - lastReactionAt < Reactions.MIN_INTERVAL_MS) return
        lastReactionAt = now
        scope.launch {
            room.localParticipant.publishData(
                json.encodeToString(ReactionPacket(version = 1, emoji = emoji)).toByteArray(),
                DataPublishReliability.LOSSY,
                topic = "reactions.v1",
            )
        }
        // Our own reaction is shown at once, whether or not the lossy publish is delivered.
        launchFlight(emoji, from = context.getString(R.string.you))
    }

    private var lastChatReactionAt = 0L

    /** Toggles our reaction locally and publishes the change; at most four reacted emoji per message. */
    fun toggleChatReaction(messageId: String, emoji: String) {
        val now = SystemClock.elapsedRealtime()
        // The throttle time is recorded only after every check passes, so a rejected toggle does
        // not start the interval.
        if (!Reactions.palette.contains(emoji) || now - lastChatReactionAt < Contracts.CHAT_REACTION_MIN_INTERVAL_MS) return
        val local = room.localParticipant.identity?.value ?: return
        val message = _chat.value.firstOrNull { it.id == messageId } ?: return
        val currentlyMine = message.reactions[emoji].orEmpty().contains(local)
        val target = !currentlyMine
        // The cap applies only when adding: it counts the emoji on this message that we have
        // already reacted with, while removing a reaction is always allowed.
        if (target && message.reactions.entries.count { local in it.value } >= Contracts.CHAT_REACTION_MAX_PER_MESSAGE) return
        lastChatReactionAt = now
        // Local state changes first; the reliable publish then lets other clients apply the same
        // change.
        applyChatReaction(messageId, emoji, local, target)
        scope.launch {
            room.localParticipant.publishData(
                json.encodeToString(ChatReactionPacket(version = 1, messageId = messageId, emoji = emoji, on = target)).toByteArray(),
                DataPublishReliability.RELIABLE,
                topic = "chat-reactions.v1",
            )
        }
    }

    private val _flying = MutableStateFlow<List<FlyingReaction>>(emptyList())
    val flying: StateFlow<List<FlyingReaction>> = _flying.asStateFlow()

    /**
     * A key that only grows, giving each flight an identity that survives other flights being
     * removed from the list.
     */
    private var flyingKey = 0L

    /** Raises or lowers our hand through the lobby API. */
    fun setHand(raised: Boolean) {
        // When the meeting id or token is missing, nothing happens and no notice is shown.
        val meeting = details.meetingId ?: return
        val token = details.artifactToken ?: return
        scope.launch {
            // Any failure, including one from a non-2xx call if the API throws on it, replaces the
            // current notice.
            if (runCatching { api.setHand(slug, meeting, token, raised) }.isSuccess) {
                log.event("hand", "raised" to raised)
            } else {
                _notice.value = context.getString(R.string.notice_hand_failed)
            }
        }
    }

    /** Link previews by URL, failed lookups included. */
    private val previews = mutableMapOf<String, LinkPreview?>()

    /** The preview of the first previewable link in [text], cached per URL. */
    suspend fun linkPreview(text: String): LinkPreview? {
        // Only the first previewable link counts, so a message with several links gets one
        // preview.
        val url = ThreadMarkdown.firstPreviewableLink(text) ?: return null
        // `containsKey` is used rather than a null check, so a cached failure (null) is returned
        // without asking the API again.
        if (previews.containsKey(url)) return previews[url]
        val preview = runCatching {
            // The `return null` here leaves `linkPreview` itself, inside the inline `runCatching`,
            // so a missing id or token is not cached and is tried again on the next call.
            api.linkPreview(slug, details.meetingId ?: return null, details.artifactToken ?: return null, url)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // Failures other than cancellation are cached as null, so the URL is not tried again
        // during this meeting.
        previews[url] = preview
        return preview
    }

    /** Preview image bytes, fetched through the lobby API. */
    suspend fun previewImage(url: String): ByteArray? = api.previewImage(url)

    /** When [p] raised their hand; raises older than an hour are ignored. */
    fun handRaisedAt(p: Participant): Long? {
        // The `hand` attribute is parsed by `Contracts`; an absent or unparsable value gives null.
        val at = Contracts.handRaisedAt(p.attributes["hand"]) ?: return null
        // The hand time is compared with the wall clock.
        return at.takeIf { System.currentTimeMillis() - it < Contracts.HAND_STALE_AFTER_MS }
    }

    /**
     * Only the exact string "1" counts; an absent attribute or any other value means the
     * participant is not a host.
     */
    fun isHost(p: Participant): Boolean = p.attributes["host"] == "1"

    // ── Private helpers ──────────────────────────────────────────────────────────────────────────

    private fun addChat(id: String, atMs: Long, from: String, isLocal: Boolean, text: String) {
        // Blank text, such as an empty stream, adds nothing and leaves the unread count as it is.
        if (text.isBlank()) return
        // The first arrival wins, so the duplicate keeps the name and timestamp from whichever
        // topic arrived first.
        if (_chat.value.any { it.id == id }) return // the same message can arrive on both chat topics
        _chat.value = (_chat.value + ChatMessage(id, atMs, from, isLocal, text))
            .sortedBy { it.atMs }
        // Only remote messages that arrive while the chat is closed raise the count.
        if (!isLocal && !chatOpen) _unread.value += 1
    }

    // ── Captions ─────────────────────────────────────────────────────────────────────────────────

    private val _captions = MutableStateFlow<List<Caption>>(emptyList())
    val captions: StateFlow<List<Caption>> = _captions.asStateFlow()

    /**
     * Reactions are held as a set of identities per emoji, so repeating the same "on" or "off"
     * changes nothing.
     */
    private fun applyChatReaction(messageId: String, emoji: String, who: String, on: Boolean) {
        _chat.value = _chat.value.map { message ->
            if (message.id != messageId) return@map message
            val reactions = message.reactions.toMutableMap()
            val actors = reactions[emoji].orEmpty().toMutableSet()
            if (on) actors += who else actors -= who
            reactions[emoji] = actors
            // Emoji left with no actors are removed, so an emptied reaction does not stay in the
            // map.
            message.copy(reactions = reactions.filterValues { it.isNotEmpty() })
        }
    }

    /**
     * Segments are keyed by id: an update to a segment replaces it in place and keeps its
     * position, while a new id is appended.
     */
    private fun addCaption(segment: CaptionSegment) {
        val next = Caption(segment.id, segment.speakerName, segment.text, segment.isFinal, segment.startsAtMs)
        val current = _captions.value.toMutableList()
        val i = current.indexOfFirst { it.id == segment.id }
        if (i >= 0) current[i] = next else current.add(next)
        // Only the newest `LIVE_TRANSCRIPT_HISTORY_LINES` entries are kept, dropped from the
        // front.
        _captions.value = current.takeLast(Contracts.LIVE_TRANSCRIPT_HISTORY_LINES)
    }

    /**
     * A sender with no identity cannot be throttled and is ignored.
     */
    private fun fly(emoji: String, from: RemoteParticipant) {
        val identity = from.identity?.value ?: return
        val now = SystemClock.elapsedRealtime()
        // Each remote identity has its own throttle; with no earlier reaction the missing entry
        // counts as 0.
        if (now - (lastReactionFrom[identity] ?: 0L) < Reactions.MIN_INTERVAL_MS) return
        lastReactionFrom[identity] = now
        launchFlight(emoji, from = nameOf(from, identity))
    }

    private fun launchFlight(emoji: String, from: String) {
        // When the screen is full, new reactions are dropped rather than queued.
        if (_flying.value.size >= Reactions.MAX_ONSCREEN) return
        val flight = FlyingReaction(flyingKey++, emoji, from, SystemClock.elapsedRealtime())
        _flying.value = _flying.value + flight
        scope.launch {
            // Each flight removes itself after 3.2 s by key, so it leaves the list no matter what
            // else was added or removed in the meantime.
            delay(3200)
            _flying.value = _flying.value.filterNot { it.key == flight.key }
        }
    }

    /**
     * The display name is used only when it is non-blank; otherwise the identity, then the
     * localized guest label.
     */
    private fun nameOf(p: Participant?, identity: String?): String =
        p?.name?.takeIf { it.isNotBlank() } ?: identity ?: context.getString(R.string.guest)

    /**
     * Any throwable, not only a serialization error, becomes null, and callers treat null as a
     * packet to drop.
     */
    private inline fun <reified T> decode(text: String): T? =
        try { json.decodeFromString<T>(text) } catch (t: Throwable) { null }
}
