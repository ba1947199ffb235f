package work.starlings.android.workspace.calendar

import java.time.Instant

import work.starlings.android.CalEvent
import work.starlings.android.CalendarMerge

/**
 * The own-calendar events for a window. A failure reads as no events.
 */
suspend fun CalendarStore.ownAgenda(from: Instant, to: Instant): List<CalEvent> =
    runCatching { CalendarMerge.displayed(eventsIn(from, to)) }
        .getOrElse { emptyList() }
