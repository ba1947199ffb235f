/*
 * Serializable recent inbox item with its subject; date and url are null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class InboxRecentEntry(
    val subject: InboxRecentEntrySubject,
    val id: String,
    val title: String,
    val type: String,
    val date: String? = null,
    val url: String? = null,
)
