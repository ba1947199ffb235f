/*
 * Wraps a notes-producer string in an inline value class that serializes as the bare string, with
 * constants for three values.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Producer of the transcript notes; [known] lists the recognised values.
 */
@JvmInline
@Serializable
public value class TranscriptViewResponseNotesBy(
    public val `value`: String,
) {
    /**
     * Returns the raw string, so interpolation prints meeting_agent rather than a wrapper form.
     */
    override fun toString(): String = value

    public companion object {
        public val MEETING_AGENT: TranscriptViewResponseNotesBy =
            TranscriptViewResponseNotesBy("meeting_agent")

        public val NOTES_ENGINE: TranscriptViewResponseNotesBy =
            TranscriptViewResponseNotesBy("notes_engine")

        public val FALLBACK: TranscriptViewResponseNotesBy = TranscriptViewResponseNotesBy("fallback")

        /**
         * Decoding accepts any string, so check membership here to spot unrecognised producers.
         */
        public val known: List<TranscriptViewResponseNotesBy> =
            listOf(MEETING_AGENT, NOTES_ENGINE, FALLBACK)
    }
}
