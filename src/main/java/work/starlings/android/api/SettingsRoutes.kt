package work.starlings.android.api

import work.starlings.contracts.DeviceRevokeRequest
import work.starlings.contracts.HelpSend
import work.starlings.contracts.HelpStatusResponse
import work.starlings.contracts.HomeModuleSettingWire
import work.starlings.contracts.HomePreferencesResponse
import work.starlings.contracts.HomePreferencesUpdate
import work.starlings.contracts.InterfaceLanguage
import work.starlings.contracts.LanguagePreferenceResponse
import work.starlings.contracts.LanguagePreferenceUpdate
import work.starlings.contracts.OwnerDevicesResponse
import work.starlings.contracts.OwnerRoomResponse
import work.starlings.contracts.SetupResponse

/**
 * Fixed reads are vals, built once when the object is first used. Routes that carry a body are
 * functions that build a new Route on each call. Each write answers with the same response type as
 * its matching read (Home layout, language, devices), so its reply has the same shape as a fresh
 * read. setHomeLayout always sends the whole module list, never a partial change. Only ownerRoom
 * sets a sessionTag. Only sendHelp is bestEffort and expects no answer body.
 */
object SettingsRoutes {
    /** The account's Home layout (`GET /home/preferences`). */
    val homeLayout: Route<HomePreferencesResponse> = Route(
        "GET",
        listOf("home", "preferences"),
        answer = Answer.Wire(HomePreferencesResponse.serializer()),
        failure = "Couldn’t read your Home layout",
    )

    /** Replace the account's Home layout wholesale (`PUT /home/preferences`). */
    fun setHomeLayout(modules: List<HomeModuleSettingWire>): Route<HomePreferencesResponse> = Route(
        "PUT",
        listOf("home", "preferences"),
        body = json(HomePreferencesUpdate.serializer(), HomePreferencesUpdate(modules)),
        answer = Answer.Wire(HomePreferencesResponse.serializer()),
        failure = "Couldn’t save your Home layout",
    )

    /**
     * The caller's own record and the Household it belongs to (`GET /owner/room`):
     * the source of the Settings brow and the account identity rows.
     */
    val ownerRoom: Route<OwnerRoomResponse> = Route(
        "GET",
        listOf("owner", "room"),
        answer = Answer.Wire(OwnerRoomResponse.serializer()),
        failure = "Couldn’t load your room",
        sessionTag = "owner/room",
    )

    /** The server-authored setup checklist (`GET /setup`). */
    val setup: Route<SetupResponse> = Route(
        "GET",
        listOf("setup"),
        answer = Answer.Wire(SetupResponse.serializer()),
        failure = "Couldn’t load your setup steps",
    )

    /** The stored language choice (`GET /profile/language`). */
    val language: Route<LanguagePreferenceResponse> = Route(
        "GET",
        listOf("profile", "language"),
        answer = Answer.Wire(LanguagePreferenceResponse.serializer()),
        failure = "Couldn’t read your language",
    )

    /** Set the language preference to a base locale, or system default with null (`PUT /profile/language`). */
    fun setLanguage(language: InterfaceLanguage?): Route<LanguagePreferenceResponse> = Route(
        "PUT",
        listOf("profile", "language"),
        body = json(LanguagePreferenceUpdate.serializer(), LanguagePreferenceUpdate(language)),
        answer = Answer.Wire(LanguagePreferenceResponse.serializer()),
        failure = "Couldn’t save your language",
    )

    /** The caller's own enrolled devices (`GET /auth/devices`). */
    val devices: Route<OwnerDevicesResponse> = Route(
        "GET",
        listOf("auth", "devices"),
        answer = Answer.Wire(OwnerDevicesResponse.serializer()),
        failure = "Couldn’t load devices",
    )

    /** Sign another of the caller's own devices out (`POST /auth/devices/revoke`). */
    fun revokeDevice(deviceId: String): Route<OwnerDevicesResponse> = Route(
        "POST",
        listOf("auth", "devices", "revoke"),
        body = json(DeviceRevokeRequest.serializer(), DeviceRevokeRequest(deviceId)),
        answer = Answer.Wire(OwnerDevicesResponse.serializer()),
        failure = "Couldn’t sign that device out",
    )

    /** Starlings support availability (`GET /help/status`). */
    val helpStatus: Route<HelpStatusResponse> = Route(
        "GET",
        listOf("help", "status"),
        answer = Answer.Wire(HelpStatusResponse.serializer()),
        failure = "Couldn’t reach Starlings support",
    )

    /** Send a support message (`POST /help`); the reply has no body. */
    fun sendHelp(body: HelpSend): Route<Unit> = Route(
        "POST",
        listOf("help"),
        body = json(HelpSend.serializer(), body),
        answer = Answer.None,
        failure = "Couldn’t send your message",
        bestEffort = true,
    )
}
