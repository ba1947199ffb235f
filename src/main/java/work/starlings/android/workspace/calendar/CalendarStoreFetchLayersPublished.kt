/*
 * Builds the public-events layer by fetching public events keyed on today's date, not the visible
 * range, then turning each into a layer item in the store's zone and skipping nulls.
 */
package work.starlings.android.workspace.calendar

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.api.HomeExtraRoutes
import work.starlings.android.api.PublicEvent
import work.starlings.android.api.StarlingsClient

internal suspend fun CoroutineScope.fetchPublishedLayer(
    hidden: Set<CalendarLayerKind>,
    client: StarlingsClient,
    store: CalendarStore,
): List<CalendarLayerItem> {
    // A hidden events layer makes no request.
    if (CalendarLayerKind.EVENTS in hidden) return emptyList()
    val events: List<PublicEvent> =
        try {
            client.call(HomeExtraRoutes.publicEvents(LocalDate.now())).events
        } catch (e: Throwable) {
            // A failed call gives an empty layer.
            emptyList()
        }
    return events.mapNotNull { CalendarLayers.publicEvent(it, store.zone) }
}
