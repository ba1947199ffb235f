package work.starlings.android

/** Every subject verb the Android action rail understands. */
enum class SearchSubjectVerb(val wire: String, val title: String) {
    NEW_TASK("new-task", "New task"),
    NEW_ISSUE("new-issue", "New issue"),
    NEW_DOCUMENT("new-document", "New document"),
    /**
     * Uses the same wire word as SearchVerb.START_ROOM, but with a different title.
     */
    START_ROOM("start-room", "Meet about this");
}
