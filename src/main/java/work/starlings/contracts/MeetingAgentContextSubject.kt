package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Subject that a meeting agent context refers to: its kind, its id and an
 * optional title.
 */
@Serializable
data class MeetingAgentContextSubject(
    val kind: MeetingAgentContextSubjectKind,
    val id: String,
    /** Optional display label; omitted from the output when null. */
    val title: String? = null,
)
