package work.starlings.android

/**
 * Every kind of attached subject the action rail understands.
 * The `wire` value is what the server sends and expects; it is
 * the registry's slug word, not this enum's name.
 */
enum class SearchSubjectKind(val wire: String) {
    LEAD("lead"),
    PROJECT("project"),
    ORGANIZATION("organization"),
    EVENT("event");

    companion object {
        /**
         * Returns null for an unknown word. "partner" reads as ORGANIZATION, which writes back as
         * "organization".
         */
        fun read(wire: String): SearchSubjectKind? {
            // `partner` is still accepted as `organization`.
            if (wire == "partner") return ORGANIZATION
            return entries.firstOrNull { it.wire == wire }
        }
    }
}
