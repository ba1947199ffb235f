package work.starlings.android.workspace.calendar

/** One saved contact the attendee field suggests from. */
data class ContactSuggestion(val name: String, val email: String) {
    /** The lowercased email. */
    val id: String get() = email.lowercase()
}
