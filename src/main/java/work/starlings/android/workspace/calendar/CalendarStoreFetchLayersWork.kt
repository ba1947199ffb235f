/*
 * Builds the work-item layer: fetches work items for the date range and turns each into a layer
 * item in the store's zone, dropping any that convert to null.
 */
package work.starlings.android.workspace.calendar

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.CrmWorkItem

internal suspend fun CoroutineScope.fetchWorkLayer(
    hidden: Set<CalendarLayerKind>,
    client: StarlingsClient,
    first: LocalDate,
    last: LocalDate,
    store: CalendarStore,
): List<CalendarLayerItem> {
    // The fetch is skipped only when both milestones and tasks are hidden; if either is visible,
    // all items are still requested.
    if (CalendarLayerKind.MILESTONES in hidden && CalendarLayerKind.TASKS in hidden) {
        return emptyList()
    }
    val itemsResult: List<CrmWorkItem> =
        try {
            client.call(
                CalendarRoutes.workItems(
                    first,
                    last,
                    false,
                ),
            ).items
        } catch (e: Throwable) {
            // A failed call gives an empty layer rather than an error.
            emptyList()
        }
    return itemsResult.mapNotNull { CalendarLayers.workItem(it, store.zone) }
}
