/*
 * Stand-in control service: the Settings routes (part of the stand-in for the app's own backend,
 * see ControlService). The owner's picture (kept with the Team desk's avatars, so faces show it),
 * the interface language, a room's settings (refuse recorders), and the MCP grants an assistant
 * holds with their call log, revoke, pause and resume. In memory.
 */
package work.starlings.stubs.control

import work.starlings.contracts.AvatarResponse
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.LanguagePreferenceResponse
import work.starlings.contracts.LanguagePreferenceUpdate
import work.starlings.contracts.McpCallEntry
import work.starlings.contracts.McpGrant
import work.starlings.contracts.McpGrantCallsResponse
import work.starlings.contracts.McpGrantsResponse
import work.starlings.contracts.RoomSettings
import work.starlings.contracts.RoomSettingsUpdate

class SettingsDesk {
    /** Each owner's language choice and when it was made, by email. */
    val languages = mutableMapOf<String, LanguagePreferenceResponse>()

    /** Whether each room refuses recorders, by slug. */
    val refuseRecorders = mutableMapOf<String, Boolean>()

    /** The MCP grants by owner email (an assistant's sign-in adds one), and each grant's calls by id. */
    val grants = mutableMapOf<String, MutableList<McpGrant>>()
    val calls = mutableMapOf<String, MutableList<McpCallEntry>>()
}

fun ControlService.settingsRoutes(): SettingsDesk {
    val desk = SettingsDesk()
    fun grants(owner: ControlService.Owner) = desk.grants.getOrPut(owner.email) { mutableListOf() }
    fun grantsAnswer(owner: ControlService.Owner) = json(McpGrantsResponse.serializer(), McpGrantsResponse(grants(owner).toList()))
    fun grant(call: ControlService.Call): Int = grants(call.signedIn).indexOfFirst { it.id == call.param("id") }
        .takeIf { it >= 0 } ?: throw ControlService.Refused(404, null, "No such grant.")

    route("PUT", "/api/profile/avatar") { call ->
        val owner = call.signedIn
        if (call.bytes.isEmpty()) throw ControlService.Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "No picture was sent.")
        val at = nowSeconds() * 1000
        team.avatars[owner.email.lowercase()] = call.bytes
        team.presenceOf(owner.email).avatarUpdatedAt = at
        json(AvatarResponse.serializer(), AvatarResponse(owner.email, at))
    }
    route("DELETE", "/api/profile/avatar") { call ->
        val owner = call.signedIn
        team.avatars.remove(owner.email.lowercase())
        team.presenceOf(owner.email).avatarUpdatedAt = null
        json(AvatarResponse.serializer(), AvatarResponse(owner.email, null))
    }
    route("GET", "/api/profile/language") { call ->
        json(LanguagePreferenceResponse.serializer(), desk.languages[call.signedIn.email] ?: LanguagePreferenceResponse())
    }
    route("PUT", "/api/profile/language") { call ->
        val chosen = LanguagePreferenceResponse(call.read(LanguagePreferenceUpdate.serializer()).language, nowSeconds() * 1000)
        desk.languages[call.signedIn.email] = chosen
        json(LanguagePreferenceResponse.serializer(), chosen)
    }
    route("PATCH", "/api/rooms/{room}/settings") { call ->
        val room = call.param("room")
        if (room != roomSlug(call.signedIn)) throw ControlService.Refused(403, null, "That room isn’t yours.")
        desk.refuseRecorders[room] = call.read(RoomSettingsUpdate.serializer()).refuseRecorders
        json(RoomSettings.serializer(), RoomSettings(desk.refuseRecorders.getValue(room)))
    }
    route("GET", "/api/mcp/grants") { call -> grantsAnswer(call.signedIn) }
    route("GET", "/api/mcp/grants/{id}/calls") { call ->
        grant(call)
        json(McpGrantCallsResponse.serializer(), McpGrantCallsResponse(desk.calls[call.param("id")].orEmpty()))
    }
    route("POST", "/api/mcp/grants/{id}/revoke") { call ->
        val list = grants(call.signedIn)
        val index = grant(call)
        list[index] = list[index].copy(revokedAt = nowSeconds() * 1000)
        grantsAnswer(call.signedIn)
    }
    for (action in listOf("pause", "resume")) {
        route("POST", "/api/mcp/grants/{id}/$action") { call ->
            val list = grants(call.signedIn)
            val index = grant(call)
            list[index] = list[index].copy(pausedAt = if (action == "pause") nowSeconds() * 1000 else null)
            grantsAnswer(call.signedIn)
        }
    }
    return desk
}
