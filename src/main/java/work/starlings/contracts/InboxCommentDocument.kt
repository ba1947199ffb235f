/*
 * A serializable record holding an id, title and path as plain strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class InboxCommentDocument(
    val id: String,
    val title: String,
    val path: String,
)
