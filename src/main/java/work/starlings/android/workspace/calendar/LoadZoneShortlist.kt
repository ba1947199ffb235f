/*
 * Rebuilds the store's zone shortlist, then sets zonesRead only after refresh has returned.
 */
package work.starlings.android.workspace.calendar

suspend fun loadZoneShortlist(store: CalendarStore) {
    store.zoneShortlist = CalendarWorkspaceZones.refresh(
        store.context,
        store.defaults,
    )
    store.zonesRead = true
}
