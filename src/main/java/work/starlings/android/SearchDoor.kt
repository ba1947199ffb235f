package work.starlings.android

/**
 * Where a search door goes, parsed from its wire string.
 *
 * A `subject:` door must carry both its subject kind and its id; one missing either is refused.
 */
sealed interface SearchDoor {
    /// The door, back on the wire. [parse] reads it.
    val string: String

    data class Thing(val to: SearchKind, val id: String) : SearchDoor {
        init {
            // Building a Thing with a non-thing kind throws IllegalArgumentException.
            require(to in THING_KINDS) { "search: ${to.wire} is not a thing door" }
        }
        override val string: String get() = "${to.wire}:$id"
    }

    data class Subject(val subjectKind: SearchSubjectKind, val id: String) : SearchDoor {
        override val string: String get() = "subject:${subjectKind.wire}:$id"
    }

    data class Destination(val destination: SearchDestination) : SearchDoor {
        override val string: String get() = "destination:${destination.wire}"
    }

    data class Settings(val page: SearchSettingsPage) : SearchDoor {
        override val string: String get() = "settings:${page.wire}"
    }

    data class Verb(val verb: SearchVerb) : SearchDoor {
        override val string: String get() = "verb:${verb.wire}"
    }

    companion object {
        /// The kinds a thing door may open.
        val THING_KINDS = listOf(
            SearchKind.PERSON, SearchKind.AGENT,
            SearchKind.CONTACT, SearchKind.THREAD,
            SearchKind.DOCUMENT, SearchKind.FOLDER,
            SearchKind.EVENT,
            SearchKind.TASK, SearchKind.ISSUE,
            SearchKind.CORE,
        )

        /**
         * Parse a door string off the wire. Null when the door can't be read.
         */
        fun parse(door: String): SearchDoor? {
            // Only the first colon splits, so later colons stay in rest: "task:a:b" reads as
            // Thing(TASK, "a:b").
            val at = door.indexOf(':')
            // at is -1 with no colon and 0 for an empty head like ":x"; both are refused.
            if (at <= 0) return null
            val head = door.substring(0, at)
            val rest = door.substring(at + 1)
            if (rest.isEmpty()) return null

            return when (head) {
                "subject" -> {
                    // A subject door needs a second colon, as in "subject:kind:id". An empty kind
                    // before it is refused.
                    val bang = rest.indexOf(':')
                    if (bang <= 0) return null
                    val skind = SearchSubjectKind.read(rest.substring(0, bang)) ?: return null
                    val sid = rest.substring(bang + 1)
                    if (sid.isEmpty()) null else Subject(skind, sid)
                }
                "destination" -> Destination(SearchDestination.read(rest) ?: return null)
                "settings" -> Settings(SearchSettingsPage.read(rest) ?: return null)
                "verb" -> Verb(SearchVerb.read(rest) ?: return null)
                else -> {
                    val kind = SearchKind.read(head) ?: return null
                    // Kinds outside THING_KINDS, such as GOAL, return null here, before Thing's
                    // require could throw.
                    if (kind !in THING_KINDS) return null
                    Thing(kind, rest)
                }
            }
        }
    }
}
