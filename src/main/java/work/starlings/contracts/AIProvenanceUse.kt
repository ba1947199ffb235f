package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Which AI use produced an Inference. An open string value, with the known uses as named constants.
 */
@JvmInline
@Serializable
value class AIProvenanceUse(val value: String) {
  companion object {
    /**
     * Each value is serialized as the bare string, so changing one alters the wire value.
     */
    val SPEECH_TO_TEXT = AIProvenanceUse("speech-to-text")
    val SPEAKER_LABELS = AIProvenanceUse("speaker-labels")
    val TASK_CANDIDATES = AIProvenanceUse("task-candidates")
    val LIVE_READER = AIProvenanceUse("live-reader")
    val CAMERA_VISION = AIProvenanceUse("camera-vision")

    // Further named uses, including the "notes" and "notes-fallback" values.
    val NOTES = AIProvenanceUse("notes")
    val NOTES_FALLBACK = AIProvenanceUse("notes-fallback")
    val TITLE = AIProvenanceUse("title")
    val TASK_SUBJECTS = AIProvenanceUse("task-subjects")
    val MEETING_AGENT = AIProvenanceUse("meeting-agent")

    // Calendar extraction.
    val CALENDAR_EXTRACT = AIProvenanceUse("calendar-extract")
    // Granola cloud suggestion.
    val GRANOLA_SUGGEST = AIProvenanceUse("granola-suggest")

    /**
     * Must stay below the constants because companion properties initialize in text order, so
     * listing them earlier would store nulls. A new constant is missing here until it is added.
     */
    val known = listOf(
      SPEECH_TO_TEXT,
      SPEAKER_LABELS,
      TASK_CANDIDATES,
      LIVE_READER,
      CAMERA_VISION,
      NOTES,
      NOTES_FALLBACK,
      TITLE,
      TASK_SUBJECTS,
      MEETING_AGENT,
      CALENDAR_EXTRACT,
      GRANOLA_SUGGEST,
    )
  }
}
