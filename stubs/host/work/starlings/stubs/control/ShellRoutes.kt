/*
 * Stand-in control service, the shell's part: help (whether support answers in the app, and the
 * messages sent to it, kept in memory) and the update the workspace recommends to older clients,
 * told in the `x-meet-upgrade` and `x-meet-update-url` headers of every answer.
 */
package work.starlings.stubs.control

import work.starlings.contracts.HelpSend
import work.starlings.contracts.HelpStatusResponse
import work.starlings.stubs.control.ControlService.Owner

/** What the shell's routes know. */
class ShellDesk {
    /** Whether support answers in the app; when it doesn't, the app opens the support page. */
    @Volatile var helpAvailable = true

    /** The messages sent to support, with their senders. */
    val help = mutableListOf<Pair<Owner, HelpSend>>()

    /** The app version the workspace recommends, and where to get it. */
    @Volatile var recommendedVersion: String? = null
    @Volatile var updateUrl: String? = null

    /** The upgrade headers for a client that says `android/<version> (<build>)`, when it is older than recommended. */
    fun upgradeHeaders(client: String?): Map<String, String> {
        val recommended = recommendedVersion?.split('.')?.map { it.toInt() } ?: return emptyMap()
        val version = client?.substringAfter('/')?.substringBefore(' ')?.split('.')?.map { it.toIntOrNull() ?: 0 }
            ?: return emptyMap()
        val older = recommended.indices.firstOrNull { version.getOrElse(it) { 0 } != recommended[it] }
            ?.let { version.getOrElse(it) { 0 } < recommended[it] } ?: false
        if (!older) return emptyMap()
        return mapOf("x-meet-upgrade" to "recommended") + (updateUrl?.let { mapOf("x-meet-update-url" to it) } ?: emptyMap())
    }
}

internal fun ControlService.shellRoutes(): ShellDesk {
    val desk = ShellDesk()
    route("GET", "/api/help/status") {
        json(HelpStatusResponse.serializer(), HelpStatusResponse(desk.helpAvailable, 0))
    }
    route("POST", "/api/help") { call ->
        synchronized(desk.help) { desk.help += call.signedIn to call.read(HelpSend.serializer()) }
        empty()
    }
    return desk
}
