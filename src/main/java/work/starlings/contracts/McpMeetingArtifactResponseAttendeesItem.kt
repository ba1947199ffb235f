/*
 * Serializable attendee with required name and kind; email defaults to null when omitted.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class McpMeetingArtifactResponseAttendeesItem(
    public val name: String,
    public val email: String? = null,
    public val kind: McpMeetingArtifactResponseAttendeesItemKind,
)
