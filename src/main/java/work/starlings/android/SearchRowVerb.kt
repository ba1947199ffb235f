package work.starlings.android

/**
 * A verb a row offers, typed by what the row is.
 */
sealed interface SearchRowVerb {
    /**
     * Each case takes its title from the verb enum it wraps.
     */
    val title: String

    /** A verb on a person. */
    data class Person(val verb: SearchPersonVerb) : SearchRowVerb {
        override val title: String get() = verb.title
    }

    /** A verb on a subject. */
    data class Subject(val verb: SearchSubjectVerb) : SearchRowVerb {
        override val title: String get() = verb.title
    }
}
