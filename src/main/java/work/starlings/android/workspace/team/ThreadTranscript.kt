package work.starlings.android.workspace.team

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import work.starlings.contracts.ThreadMessageType
import work.starlings.contracts.ThreadMessageWire

fun ThreadMessageWire.isEvent(): Boolean =
    type == ThreadMessageType.EVENT

/** A message counts as withdrawn once it carries a deletion time. */
fun ThreadMessageWire.isWithdrawn(): Boolean =
    deletedAt != null

/** True only when the message is explicitly flagged as partial. */
fun ThreadMessageWire.isPartial(): Boolean =
    partial == true

/** First name for a side label; falls back to the email local part. */
val ThreadMessageWire.senderShortName: String
    get() {
        val label = senderName?.trim().orEmpty()
        // Splitting on single spaces leaves empty pieces between doubled spaces, and those are
        // skipped. For example, "Ada  Lovelace" gives "Ada".
        if (label.isNotEmpty()) return label.split(' ').firstOrNull { it.isNotEmpty() } ?: label
        // With no '@' in the address, the whole email is returned.
        return senderEmail.substringBefore('@')
    }

object ThreadTranscript {
    /**
     * Five minutes, which is 300,000 ms.
     */
    const val GROUPING_WINDOW_MS = 5 * 60_000L

    /**
     * Messages in chronological order → the rows that actually go on screen,
     * with day dividers and the one-off "unread" mark inserted.
     *
     * Consecutive events from one agent collapse into a single trail.
     *
     * [unreadBoundaryMs]: the first message sent after it that is not your own
     * gets the unread mark above it; at most one mark is placed.
     *
     * [agentEmails]: only these senders' events are agent activity; other
     * senders' events stay standalone rows.
     */
    fun rows(
        messages: List<ThreadMessageWire>,
        unreadBoundaryMs: Long?,
        agentEmails: Set<String> = emptySet(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<TranscriptRow> {
        val rows = mutableListOf<TranscriptRow>()
        var lastDate: LocalDate? = null
        var lastContent: ThreadMessageWire? = null
        var unreadPlaced = false
        for (message in messages) {
            // Day boundaries follow [zone], so the same messages can split into different days
            // under another zone.
            val date = Instant.ofEpochMilli(message.sentAt).atZone(zone).toLocalDate()
            if (date != lastDate) {
                rows += TranscriptRow.Day(date)
                lastDate = date
                // Grouping never spans a day divider: a fresh day reads as a
                // fresh conversation even if its first message is seconds after
                // yesterday's last.
                lastContent = null
            }
            if (!unreadPlaced &&
                unreadBoundaryMs != null &&
                message.sentAt > unreadBoundaryMs &&
                !message.isMine
            ) {
                // Your own new message is not "unread" – mark the first thing
                // you did not write.
                rows += TranscriptRow.UnreadMark
                unreadPlaced = true
                // The message right under the unread mark always starts a fresh group.
                lastContent = null
            }
            if (message.isEvent()) {
                if (message.senderEmail in agentEmails) {
                    val last = rows.lastOrNull()
                    // Only a trail directly above can be extended. A day divider, unread mark or
                    // message in between starts a new trail.
                    if (last is TranscriptRow.Trail &&
                        last.steps.first().senderEmail == message.senderEmail
                    ) {
                        rows[rows.lastIndex] = TranscriptRow.Trail(last.steps + message)
                    } else {
                        rows += TranscriptRow.Trail(listOf(message))
                    }
                } else {
                    // An event that is not agent activity stands alone.
                    rows += TranscriptRow.Event(message)
                }
                // Any event breaks message grouping, so the next message starts fresh.
                lastContent = null
                continue
            }
            val grouped = lastContent != null &&
                // Withdrawn messages never group with their neighbours.
                !lastContent.isWithdrawn() &&
                !message.isWithdrawn() &&
                lastContent.senderEmail == message.senderEmail &&
                lastContent.via == message.via &&
                message.sentAt - lastContent.sentAt <= GROUPING_WINDOW_MS
            rows += TranscriptRow.Message(message, grouped)
            lastContent = message
        }
        return rows
    }

    /** Time since [sinceMs] as `m:ss`, never negative. */
    fun elapsedLabel(sinceMs: Long, nowMs: Long): String {
        // Integer division drops partial seconds, and minutes are not capped. For example, 125,999
        // ms gives "2:05", and one hour gives "60:00".
        val seconds = maxOf(0L, (nowMs - sinceMs) / 1000)
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    fun quickReactions(fromAgent: Boolean): List<String> =
        if (fromAgent) {
            // Replies to an agent offer only the first palette reaction.
            listOf(work.starlings.android.Reactions.palette.first())
        } else {
            work.starlings.android.Reactions.palette
        }

    fun dayLabel(date: LocalDate, today: LocalDate): DayLabel = when {
        date == today -> DayLabel.Today
        date == today.minusDays(1) -> DayLabel.Yesterday
        // Today and yesterday are matched above, so this covers dates two to five days back. Six
        // days back and future dates fall to a full date.
        date.isAfter(today.minusDays(6)) && !date.isAfter(today) -> DayLabel.Weekday(date)
        else -> DayLabel.Date(date)
    }

    /**
     * Merges incoming messages into the current ones by id (incoming wins),
     * ordered by send time, then id.
     */
    fun merge(
        current: List<ThreadMessageWire>,
        incoming: List<ThreadMessageWire>,
    ): List<ThreadMessageWire> =
        (current + incoming)
            .associateBy { it.id }
            .values
            .sortedWith(compareBy({ it.sentAt }, { it.id }))
}
