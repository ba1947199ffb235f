/*
 * Holds a meeting kind and an optional subject title, read and written under snake_case JSON keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If subject_title is missing when decoding, its default of null is used.
 */
@Serializable
public data class TranscriptViewResponseCategory(
    @SerialName("meeting_kind") val meetingKind: MeetingKind,
    @SerialName("subject_title") val subjectTitle: String? = null,
)
