package work.starlings.android

/**
 * One search result row.
 *
 * Its [door] is parsed.
 */
data class SearchRow(
    val kind: SearchKind,
    val id: String,
    val title: String,
    val subtitle: String,
    val door: SearchDoor,
    /** The avatar image, or null. */
    val image: String? = null,
) {
    /**
     * Rebuilt from the parsed door on every read, not kept from the string given to fromWire.
     */
    val doorString: String get() = door.string

    /** A stable key for the row. */
    val key: String get() = Search.key(kind, id)

    companion object {
        /**
         * Build a row from its wire values.
         *
         * Null when the kind or door can't be read or the id is empty.
         */
        fun fromWire(
            kind: String,
            id: String,
            title: String,
            subtitle: String,
            door: String,
            image: String? = null,
        ): SearchRow? {
            // Nothing checks the row's kind against its door, so a PERSON row may carry a verb
            // door. The first failed check returns null.
            val k = SearchKind.read(kind) ?: return null
            if (id.isEmpty()) return null
            val d = SearchDoor.parse(door) ?: return null
            return SearchRow(k, id, title, subtitle, d, image)
        }
    }
}
