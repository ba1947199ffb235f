package work.starlings.android.workspace.settings

import work.starlings.contracts.McpCallEntry
import work.starlings.contracts.McpCallOutcome
import work.starlings.contracts.McpGrant
import work.starlings.contracts.McpScope

/**
 * What one grant renders as, kept pure so the lines are settled once and tested, not re-derived
 * per view.
 */
object McpGrantLines {
    fun writes(grant: McpGrant): Boolean = McpScope.WRITE in grant.scopes

    fun paused(grant: McpGrant): Boolean = grant.pausedAt != null

    /** A refused call's reason as the log column reads it: the outcome, and the detail when it had one. */
    fun refusal(call: McpCallEntry): String? {
        if (call.outcome == McpCallOutcome.OK) return null
        val token = call.detail?.takeIf { it.isNotEmpty() } ?: return call.outcome.value
        return call.outcome.value + "" + token
    }
}
