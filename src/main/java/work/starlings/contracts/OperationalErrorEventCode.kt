/*
 * Defines error-event codes as a string-backed value class, so each code is carried and serialized
 * as its bare string while staying a distinct type in Kotlin signatures. The companion holds
 * predefined codes and a known list that gathers them. Some codes are grouped by a dotted prefix
 * such as service. or connect., and some are flat, such as calendar_expired. The constructor
 * accepts any string, so decoded or hand-built codes may fall outside known.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Operational error-event code string.
 */
@Serializable
@JvmInline
value class OperationalErrorEventCode(val value: String) {
    /**
     * Equality of a value class compares the wrapped string, so a code decoded from JSON equals
     * the matching constant here.
     */
    companion object {
        /**
         * The worker.-prefixed codes sit beside unprefixed ones with the same suffix, such as
         * worker.internal_error and internal_error; they are different strings and never compare
         * equal.
         */
        val WORKER_INTERNAL_ERROR = OperationalErrorEventCode("worker.internal_error")
        val WORKER_CALENDAR_FAILURE = OperationalErrorEventCode("worker.calendar_failure")
        val WORKER_UPSTREAM_SHAPE = OperationalErrorEventCode("worker.upstream_shape")
        val CALENDAR_EXPIRED = OperationalErrorEventCode("calendar_expired")
        val CALENDAR_FAILED = OperationalErrorEventCode("calendar_failed")
        val OAUTH_FAILED = OperationalErrorEventCode("oauth_failed")
        val UPSTREAM_SHAPE = OperationalErrorEventCode("upstream_shape")
        val INTERNAL_ERROR = OperationalErrorEventCode("internal_error")

        /**
         * From here on each code carries a dotted area prefix, such as service, auth, connect,
         * session, media, transcription, chat, web or guest, ahead of an underscore-separated
         * detail.
         */
        val SERVICE_OFFLINE = OperationalErrorEventCode("service.offline")
        val SERVICE_TIMEOUT = OperationalErrorEventCode("service.timeout")
        val SERVICE_UNAVAILABLE = OperationalErrorEventCode("service.unavailable")
        val SERVICE_INVALID_RESPONSE = OperationalErrorEventCode("service.invalid_response")
        val AUTH_SESSION_EXPIRED = OperationalErrorEventCode("auth.session_expired")
        val CONNECT_TIMEOUT = OperationalErrorEventCode("connect.timeout")
        val CONNECT_NETWORK = OperationalErrorEventCode("connect.network")
        val CONNECT_WEBRTC = OperationalErrorEventCode("connect.webrtc")
    val CONNECT_TOKEN_REJECTED = OperationalErrorEventCode("connect.token_rejected")
        val SESSION_DROPPED = OperationalErrorEventCode("session.dropped")
        val SESSION_SERVER_SHUTDOWN = OperationalErrorEventCode("session.server_shutdown")
        val MEDIA_AUDIO_ENGINE = OperationalErrorEventCode("media.audio_engine")
        val MEDIA_CAPTURE_FORMAT = OperationalErrorEventCode("media.capture_format")
        val TRANSCRIPTION_ENGINE_FAILED = OperationalErrorEventCode("transcription.engine_failed")
        val TRANSCRIPTION_AUDIO_RECOVERY_FAILED = OperationalErrorEventCode("transcription.audio_recovery_failed")
        val TRANSCRIPTION_NO_AUDIO_FRAMES = OperationalErrorEventCode("transcription.no_audio_frames")
        val CHAT_NOT_CONNECTED = OperationalErrorEventCode("chat.not_connected")
        val WEB_RENDER_FAILED = OperationalErrorEventCode("web.render_failed")
        val WEB_UNHANDLED_ERROR = OperationalErrorEventCode("web.unhandled_error")
        val GUEST_ROOM_LOAD_FAILED = OperationalErrorEventCode("guest.room_load_failed")
        val GUEST_JOIN_FAILED = OperationalErrorEventCode("guest.join_failed")
        val GUEST_REQUEST_FAILED = OperationalErrorEventCode("guest.request_failed")
        val GUEST_PAGE_FAILED = OperationalErrorEventCode("guest.page_failed")

        /**
         * Lists all 31 constants above in declaration order, and a new constant appears here only
         * if added by hand. It must stay below them, since companion properties initialize in
         * textual order and an earlier position would capture entries not yet set.
         */
        val known = listOf(
            WORKER_INTERNAL_ERROR,
            WORKER_CALENDAR_FAILURE,
            WORKER_UPSTREAM_SHAPE,
            CALENDAR_EXPIRED,
            CALENDAR_FAILED,
            OAUTH_FAILED,
            UPSTREAM_SHAPE,
            INTERNAL_ERROR,
            SERVICE_OFFLINE,
            SERVICE_TIMEOUT,
            SERVICE_UNAVAILABLE,
            SERVICE_INVALID_RESPONSE,
            AUTH_SESSION_EXPIRED,
            CONNECT_TIMEOUT,
            CONNECT_NETWORK,
            CONNECT_WEBRTC,
            CONNECT_TOKEN_REJECTED,
            SESSION_DROPPED,
            SESSION_SERVER_SHUTDOWN,
            MEDIA_AUDIO_ENGINE,
            MEDIA_CAPTURE_FORMAT,
            TRANSCRIPTION_ENGINE_FAILED,
            TRANSCRIPTION_AUDIO_RECOVERY_FAILED,
            TRANSCRIPTION_NO_AUDIO_FRAMES,
            CHAT_NOT_CONNECTED,
            WEB_RENDER_FAILED,
            WEB_UNHANDLED_ERROR,
            GUEST_ROOM_LOAD_FAILED,
            GUEST_JOIN_FAILED,
            GUEST_REQUEST_FAILED,
            GUEST_PAGE_FAILED,
        )
    }
}
