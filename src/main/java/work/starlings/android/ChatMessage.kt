/*
 * Holds one chat message; reactions map each key to a set of strings and default to empty.
 */
package work.starlings.android

data class ChatMessage(
    val id: String,
    val atMs: Long,
    val from: String,
    val isLocal: Boolean,
    val text: String,
    val reactions: Map<String, Set<String>> = emptyMap(),
)
