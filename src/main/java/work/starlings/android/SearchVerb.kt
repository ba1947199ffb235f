package work.starlings.android

/**
 * Every action verb the rail understands.
 * The `wire` value is what the server sends and expects; it is
 * the stable word, not this enum's name.
 */
enum class SearchVerb(val wire: String, val title: String) {
    NEW_TASK("new-task", "New task"),
    NEW_ISSUE("new-issue", "New issue"),
    NEW_DOCUMENT("new-document", "New document"),
    START_ROOM("start-room", "Start room"),
    OPEN_INTERNAL_ROOM("open-internal-room", "Open Team Room");

    companion object {
        /**
         * Matches the wire word exactly and case-sensitively; an unknown word gives null rather
         * than a default.
         */
        fun read(wire: String): SearchVerb? = entries.firstOrNull { it.wire == wire }
    }
}
