/*
 * Hands layer loading for an instant range straight to the store's fetchLayers.
 */
package work.starlings.android.workspace.calendar

import java.time.Instant

suspend fun loadLayers(
    store: CalendarStore,
    from: Instant,
    to: Instant,
): List<CalendarLayerItem> = store.fetchLayers(from, to)
