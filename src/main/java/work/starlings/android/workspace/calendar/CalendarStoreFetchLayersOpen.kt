/*
 * Builds the availability layer for a date range: fetches availability blocks, then turns each
 * into a layer item in the store's zone, dropping blocks that convert to null.
 */
package work.starlings.android.workspace.calendar

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.CalendarAvailabilityBlock

internal suspend fun CoroutineScope.fetchAvailabilityLayer(
    hidden: Set<CalendarLayerKind>,
    client: StarlingsClient,
    first: LocalDate,
    last: LocalDate,
    store: CalendarStore,
): List<CalendarLayerItem> {
    // A hidden availability layer skips the network call entirely.
    if (CalendarLayerKind.AVAILABILITY in hidden) return emptyList()
    val blocksResult: List<CalendarAvailabilityBlock> =
        try {
            client.call(CalendarRoutes.availability(first, last)).blocks
        } catch (e: Throwable) {
            // A failed call gives no blocks instead of failing the layer.
            emptyList()
        }
    return blocksResult.mapNotNull { CalendarLayers.availability(it, store.zone) }
}
