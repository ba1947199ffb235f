package work.starlings.android.api

import work.starlings.contracts.RoomSettings
import work.starlings.contracts.RoomSettingsUpdate

/** Settings routes whose answer is the whole room settings record. */
internal object SettingsExtraRoutes {
    /** Update a room's settings: whether it refuses recorders. */
    fun updateRoomSettings(room: String, refuseRecorders: Boolean): Route<RoomSettings> = Route(
        method = "PATCH",
        path = listOf("rooms", room, "settings"),
        body = json(RoomSettingsUpdate.serializer(), RoomSettingsUpdate(refuseRecorders)),
        answer = Answer.Wire(RoomSettings.serializer()),
        operation = "Couldn\u2019t update room settings",
    )
}
