/*
 * Wraps a raw string as an attendee kind; as a serializable inline class it encodes as that bare
 * string, and the companion predefines three values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class McpMeetingArtifactResponseAttendeesItemKind(
    public val `value`: String,
) {
    public companion object {
        public val HUMAN: McpMeetingArtifactResponseAttendeesItemKind =
            McpMeetingArtifactResponseAttendeesItemKind("human")

        public val AGENT: McpMeetingArtifactResponseAttendeesItemKind =
            McpMeetingArtifactResponseAttendeesItemKind("agent")

        public val GUEST: McpMeetingArtifactResponseAttendeesItemKind =
            McpMeetingArtifactResponseAttendeesItemKind("guest")

        /**
         * Strings outside these three still construct and deserialize; they are just absent from
         * this list.
         */
        public val known: List<McpMeetingArtifactResponseAttendeesItemKind> =
            listOf(
                HUMAN,
                AGENT,
                GUEST,
            )
    }
}
