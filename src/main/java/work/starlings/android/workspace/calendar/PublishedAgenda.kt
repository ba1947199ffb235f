package work.starlings.android.workspace.calendar

import java.time.LocalDate

import work.starlings.android.api.HomeExtraRoutes

/**
 * The published calendar's events from [today], as layer items. A failed fetch reads
 * as no events.
 */
suspend fun CalendarStore.publishedAgenda(today: LocalDate): List<CalendarLayerItem> {
    val public = runCatching { account.client.call(HomeExtraRoutes.publicEvents(today)).events }
        .getOrElse { emptyList() }
    // mapNotNull drops any event that CalendarLayers.publicEvent cannot turn into a layer item.
    return public.mapNotNull { CalendarLayers.publicEvent(it, zone) }
}
