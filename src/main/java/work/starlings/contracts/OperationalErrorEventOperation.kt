package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * **Operation class.** A coarse label for _what the client was doing_.
 *
 * Carried as a Kotlin `value class` (a JSON string at runtime) so an
 * `operation` value this library does not yet enumerate **never**
 * throws on decode — it round-trips faithfully. Well-known constants
 * and the advisory [known] set are declared in the companion.
 */
@Serializable
@JvmInline
value class OperationalErrorEventOperation(
    val value: String,
) {
    /**
     * Constants equal decoded values by the wrapped string alone, so `decoded == AUTH` holds
     * exactly when the wire carried "auth"; matching is case-sensitive, so "Auth" equals no
     * constant.
     */
    public companion object {
        /**
         * Each string is the exact wire form; changing one changes what is encoded and stops
         * earlier payloads from matching the constant.
         */
        public val AUTH: OperationalErrorEventOperation = OperationalErrorEventOperation("auth")
        public val CALENDAR: OperationalErrorEventOperation = OperationalErrorEventOperation("calendar")
        public val ROOM: OperationalErrorEventOperation = OperationalErrorEventOperation("room")
        public val LOBBY: OperationalErrorEventOperation = OperationalErrorEventOperation("lobby")
        public val MEDIA: OperationalErrorEventOperation = OperationalErrorEventOperation("media")
        public val TRANSCRIPTION: OperationalErrorEventOperation = OperationalErrorEventOperation("transcription")
        public val CHAT: OperationalErrorEventOperation = OperationalErrorEventOperation("chat")
        public val TEAM: OperationalErrorEventOperation = OperationalErrorEventOperation("team")
        public val WORK: OperationalErrorEventOperation = OperationalErrorEventOperation("work")
        public val DOCS: OperationalErrorEventOperation = OperationalErrorEventOperation("docs")
        public val NOTES: OperationalErrorEventOperation = OperationalErrorEventOperation("notes")
        public val SEARCH: OperationalErrorEventOperation = OperationalErrorEventOperation("search")
        public val PROFILE: OperationalErrorEventOperation = OperationalErrorEventOperation("profile")
        public val OTHER: OperationalErrorEventOperation = OperationalErrorEventOperation("other")
        /**
         * The guest_ values are distinct strings, so a "guest_room" event never equals ROOM. A
         * constant added here appears in [known] only if it is also listed there.
         */
        public val GUEST_ROOM: OperationalErrorEventOperation = OperationalErrorEventOperation("guest_room")
        public val GUEST_JOIN: OperationalErrorEventOperation = OperationalErrorEventOperation("guest_join")
        public val GUEST_LOBBY: OperationalErrorEventOperation = OperationalErrorEventOperation("guest_lobby")

        /** The operation classes this library knows by name.
         * **Not exhaustive and not a parse gate** — see the class doc. */
        public val known: List<OperationalErrorEventOperation> = listOf(
            AUTH,
            CALENDAR,
            ROOM,
            LOBBY,
            MEDIA,
            TRANSCRIPTION,
            CHAT,
            TEAM,
            WORK,
            DOCS,
            NOTES,
            SEARCH,
            PROFILE,
            OTHER,
            GUEST_ROOM,
            GUEST_JOIN,
            GUEST_LOBBY,
        )
    }
}
