/*
 * Serializable record pairing a task's id with its title, read and written through
 * kotlinx.serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class InboxFollowUpItemTasksItem(
    val id: String,
    val title: String,
)
