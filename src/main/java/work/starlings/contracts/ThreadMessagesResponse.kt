package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response carrying a page of [messages] plus the thread summary these
 * messages belong to.
 *
 * [olderCursor] is the cursor for the next older page; null when absent.
 */
@Serializable
public data class ThreadMessagesResponse(
    public val thread: ThreadSummaryWire,
    public val messages: List<ThreadMessageWire>,
    @SerialName("older_cursor")
    public val olderCursor: String? = null,
)
