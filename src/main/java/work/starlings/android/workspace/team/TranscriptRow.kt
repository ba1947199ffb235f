package work.starlings.android.workspace.team

import java.time.LocalDate
import work.starlings.contracts.ThreadMessageWire

/**
 * One row of a thread transcript: a day divider, the unread mark, a message,
 * an agent trail or a standalone event.
 */
sealed interface TranscriptRow {
    /**
     * Emitted whenever a message's local date differs from the previous message's date.
     */
    data class Day(val date: LocalDate) : TranscriptRow
    /**
     * Every mark is the same instance, and rows places at most one per transcript.
     */
    data object UnreadMark : TranscriptRow

    /**
     * One conversational message. [grouped] is true when it continues the one
     * above it (same sender and route, within the grouping window).
     */
    data class Message(val message: ThreadMessageWire, val grouped: Boolean) : TranscriptRow

    /** A run of consecutive events from one agent, in order. */
    data class Trail(val steps: List<ThreadMessageWire>) : TranscriptRow

    /** An event that is not agent activity – not merged into any trail. */
    data class Event(val message: ThreadMessageWire) : TranscriptRow
}
