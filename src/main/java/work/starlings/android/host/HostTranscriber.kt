package work.starlings.android.host

/**
 * Transcribes a hosted meeting on this device.
 */
interface HostTranscriber {
    /** Open the meeting's transcription session. */
    suspend fun begin(room: String, meetingId: String, startedAtMs: Long)

    /** Ask for the meeting's transcript to be finalized. */
    suspend fun requestFinalization(room: String, meetingId: String)

    /** Flush the meeting's transcript; returns whether it succeeded. */
    suspend fun flush(room: String, meetingId: String): Boolean

    /** Close and release the session. */
    suspend fun drain()
}
