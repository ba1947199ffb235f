package work.starlings.android.workspace.calendar

import work.starlings.android.api.SettingsRoutes
import work.starlings.android.api.StarlingsClient

// A failed request clears the room.
suspend fun loadOwnerRoom(
    store: CalendarStore,
    client: StarlingsClient,
) {
    // Always assigned, so a failed reload leaves null, never the previous room.
    store.room = runCatching {
        val response = client.call(SettingsRoutes.ownerRoom)
        response.room
    }.getOrNull()
}
