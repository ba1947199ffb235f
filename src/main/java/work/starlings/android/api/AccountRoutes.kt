/*
 * Describes the account calls as Route values: method, path segments, how the reply is decoded,
 * and failure text. Fixed calls are vals built once with the object; calls on one grant are
 * functions that put its id into the path and build a new Route each time.
 */
package work.starlings.android.api

import work.starlings.contracts.AvatarResponse
import work.starlings.contracts.McpGrantCallsResponse
import work.starlings.contracts.McpGrantsResponse

object AccountRoutes {
    /**
     * Only the two avatar routes here set mayPrompt; every other route leaves it at Route's
     * default.
     */
    val uploadAvatar = Route(
        method = "PUT",
        segments = listOf("profile", "avatar"),
        answer = Answer.Wire(AvatarResponse.serializer()),
        failure = "Couldn’t save your picture",
        mayPrompt = true,
    )

    val removeAvatar = Route(
        method = "DELETE",
        segments = listOf("profile", "avatar"),
        answer = Answer.Wire(AvatarResponse.serializer()),
        failure = "Couldn’t remove your picture",
        mayPrompt = true,
    )

    val mcpGrants = Route(
        method = "GET",
        segments = listOf("mcp", "grants"),
        answer = Answer.Wire(McpGrantsResponse.serializer()),
        failure = "Couldn’t load connected agents",
    )

    fun mcpGrantCalls(id: String) = Route(
        method = "GET",
        segments = listOf("mcp", "grants", id, "calls"),
        answer = Answer.Wire(McpGrantCallsResponse.serializer()),
        failure = "Couldn’t load the record",
    )

    /**
     * Revoke and the pause toggle send a literal empty JSON object as the body, and decode the
     * whole grants list in reply.
     */
    fun revokeMcpGrant(id: String) = Route(
        method = "POST",
        segments = listOf("mcp", "grants", id, "revoke"),
        body = "{}",
        answer = Answer.Wire(McpGrantsResponse.serializer()),
        failure = "Couldn’t revoke",
    )

    /**
     * setMcpGrantPaused("g1", true) gives segments mcp/grants/g1/pause with failure "Couldn’t
     * pause"; false gives mcp/grants/g1/resume with "Couldn’t resume".
     */
    fun setMcpGrantPaused(id: String, paused: Boolean) = Route(
        method = "POST",
        segments = listOf("mcp", "grants", id, if (paused) "pause" else "resume"),
        body = "{}",
        answer = Answer.Wire(McpGrantsResponse.serializer()),
        failure = if (paused) "Couldn’t pause" else "Couldn’t resume",
    )
}
