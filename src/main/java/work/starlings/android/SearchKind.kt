package work.starlings.android

/**
 * Which group a hit sits under, with its wire string and label.
 */
enum class SearchKind(val wire: String, val label: String) {
    SUBJECT("subject", "Subject"),

    PERSON("person", "Person"),
    AGENT("agent", "Agent"),
    CONTACT("contact", "Contact"),
    THREAD("thread", "Conversation"),
    DOCUMENT("document", "Document"),
    FOLDER("folder", "Folder"),
    EVENT("event", "Event"),
    TASK("task", "Task"),
    ISSUE("issue", "Issue"),
    GOAL("goal", "Goal"),
    DECISION("decision", "Decision"),
    MILESTONE("milestone", "Milestone"),
    CALL("call", "Call"),

    CORE("core", "Records"),

    /**
     * isHit counts every entry declared above this one, so reordering entries changes which kinds
     * are hits.
     */
    DESTINATION("destination", "Go to"),
    SETTINGS("settings", "Settings"),

    VERB("verb", "Do");

    /** True for every kind declared before [DESTINATION]. */
    fun isHit(): Boolean = ordinal < DESTINATION.ordinal

    companion object {
        /**
         * If two entries shared a wire string, associateBy would keep the last, and the earlier
         * one could never be read.
         */
        private val byWire = SearchKind.entries.associateBy { it.wire }

        /// Null for a wire string no kind has.
        fun read(wire: String): SearchKind? = byWire[wire]
    }
}
