package work.starlings.android.workspace.calendar

import work.starlings.android.CalendarPeople
import work.starlings.contracts.CrmContact

object CalendarAttendeeContacts {
    /**
     * This caps how many addresses one lookup sends.
     */
    const val MAX_EMAILS: Int = 25

    /**
     * Distinct, lowercased external attendee addresses to look up — workspace
     * members are excluded and the list is bounded.
     */
    fun lookup(emails: List<String>): List<String> =
        emails.map { it.trim().lowercase() }
            .filter { email -> email.isNotEmpty() && !CalendarPeople.isMemberAddress(email) }
            .distinct()
            .take(MAX_EMAILS)

    /** The first resolved contact holding [email] on any of its addresses. */
    fun match(contacts: List<CrmContact>, email: String): CrmContact? {
        // This is normalized like lookup(), so stored addresses match regardless of case or
        // padding.
        val needle = email.trim().lowercase()
        if (needle.isEmpty()) return null
        return contacts.firstOrNull { contact ->
            (contact.emails + listOfNotNull(contact.email)).any { it.trim().lowercase() == needle }
        }
    }

    /**
     * A blank or whitespace-only name uses the fallback.
     */
    fun name(contact: CrmContact, fallback: String): String = contact.name?.trim()?.ifEmpty { null } ?: fallback

    /** "Title · Organization", or null when the contact carries neither. */
    fun detail(contact: CrmContact): String? =
        listOfNotNull(contact.title, contact.organizationName)
            .map(String::trim).filter { it.isNotEmpty() }
            .joinToString(" \u00B7 ")
            .ifEmpty { null }
}
