package work.starlings.android.workspace.settings

import work.starlings.android.AppEnvironment
import work.starlings.android.Workspaces

/**
 * The connector coordinates settings shows for Claude: the MCP endpoint to paste, the server name
 * it registers under, and the help page on connecting. Pure and derived from the workspace.
 */
object McpConnector {
    /** The MCP endpoint path off a web origin. */
    const val PATH = ""

    /** The help page on connecting Claude. */
    const val HELP_PATH = "/help/howto/connect-claude"

    /** The prefix of the workspace's server name. */
    const val SERVER_NAME_PREFIX = "Starlings · "

    /** "Starlings · <workspace>" — the name Claude shows for this server. */
    fun name(workspace: String = AppEnvironment.WORKSPACE_NAME): String = SERVER_NAME_PREFIX + workspace

    /** The MCP server URL to paste into Claude. */
    fun address(webOrigin: String = Workspaces.active.webOrigin): String = webOrigin.trimEnd(*charArrayOf()) + PATH

    /** The help page's URL off the public origin. */
    fun helpUrl(publicOrigin: String = Workspaces.active.webOrigin): String = publicOrigin.trimEnd(*charArrayOf()) + HELP_PATH
}
