package work.starlings.android

import kotlin.text.Regex

object CalendarPeople {

    // Email addresses anywhere in a string, so a value like
    // `Guest Name <guest@example.com>` still yields the address.
    private val address =
        Regex("""[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

    /**
     * Every address found, lowercased so the domain comparison ignores case; input with no address
     * gives an empty list.
     */
    fun emailCandidates(value: String): List<String> =
        address.findAll(value.trim()).map { it.value.lowercase() }.toList()

    // Decides the Members/Guests split: an address counts as a member when the
    // domain after its last '@' is one of the identity domains.
    fun isMemberAddress(value: String): Boolean =
        emailCandidates(value).any { it.substringAfterLast('@') in Contracts.identityDomains }
}
