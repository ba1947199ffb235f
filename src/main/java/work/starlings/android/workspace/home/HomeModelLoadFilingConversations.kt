package work.starlings.android.workspace.home

import work.starlings.android.api.TeamRoutes
import work.starlings.contracts.ThreadSummaryWire

/**
 * Conversation threads for the filing options. Failures propagate to the
 * caller.
 */
internal suspend fun HomeModel.loadFilingConversations(): List<ThreadSummaryWire> =
    client.call(TeamRoutes.threads).threads
