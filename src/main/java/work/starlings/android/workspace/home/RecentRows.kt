/*
 * The thread method is the main path. A subject channel with a parent id becomes a subject row by
 * way of subject. A direct message with one identifiable peer becomes a person or agent row.
 * Anything else falls through to a generic thread row labelled by its kind. ThreadLabels carries
 * the localized strings that threadLabels reads from resources, so thread itself never needs a
 * Context.
 */
package work.starlings.android.workspace.home

import android.content.Context

import work.starlings.android.R
import work.starlings.android.SearchDoor
import work.starlings.android.SearchKind
import work.starlings.android.SearchRow
import work.starlings.android.SearchSubjectKind
import work.starlings.android.workspace.team.displayTitle
import work.starlings.android.workspace.team.isSubjectChannel
import work.starlings.contracts.PeerKindValue
import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadSummaryWire

/**
 * Builds search rows for recent subjects, threads and documents.
 */
object RecentRows {
    /** Localized labels used when building thread rows. */
    data class ThreadLabels(
        val agent: String,
        val group: String,
        val direct: String,
        val teamRoom: String,
        val channel: String,
        val conversation: String,
    )

    /**
     * The subtitle is the kind with its first letter capitalized, joined to any given subtitle by
     * a middle dot; for example, kind "x" with subtitle "y" gives "X · y".
     */
    fun subject(
        kind: String,
        id: String,
        title: String,
        subtitle: String? = null,
        logo: String? = null,
    ): SearchRow? {
        /**
         * An unrecognized kind yields no row, and that lets thread fall back to its other cases.
         */
        val subjectKind = SearchSubjectKind.read(kind) ?: return null
        val base = kind.replaceFirstChar { it.uppercase() }
        /**
         * A null, empty or whitespace-only logo becomes a null image.
         */
        return SearchRow(
            SearchKind.SUBJECT, id, title,
            if (subtitle == null) base else "$base · $subtitle",
            SearchDoor.Subject(subjectKind, id),
            image = logo?.trim()?.takeIf(String::isNotEmpty),
        )
    }

    /**
     * This always returns a row, because each special case either returns early or falls through
     * to the generic thread row at the end.
     */
    fun thread(
        thread: ThreadSummaryWire,
        labels: ThreadLabels,
    ): SearchRow {
        val wireTitle = thread.displayTitle
        // A thread without a display title uses the localized conversation label.
        val title = wireTitle ?: labels.conversation

        if (thread.kind.isSubjectChannel) {
            val subjectId = thread.parentId
            // A subject channel becomes a subject row only when it has a parent id and subject
            // accepts its kind; otherwise it continues as an ordinary thread.
            if (subjectId != null) {
                subject(thread.kind.value, subjectId, title)?.let { return it }
            }
        }
        if (thread.kind == ThreadKind.DM) {
            val peers = thread.peers ?: emptyList()
            val peerEmail = thread.peerEmail
            // One listed peer supplies that peer's email, name and agent flag, while two or more
            // peers give null, so the thread becomes a group thread row.
            val person = when {
                peers.size == 1 ->
                    Triple(
                        peers.first().email,
                        peers.first().name,
                        peers.first().kind == PeerKindValue.AGENT,
                    )
                // Without listed peers, fall back to the thread's own peer fields.
                peers.isEmpty() && peerEmail != null ->
                    Triple(peerEmail, thread.peerName, false)
                else -> null
            }
            if (person != null) {
                val (email, name, agent) = person
                // The email serves as the id, and it is also the title when the name is null or
                // blank; agents get the agent label as subtitle, and people get their email.
                return SearchRow(
                    if (agent) SearchKind.AGENT else SearchKind.PERSON,
                    email, name?.trim()?.ifEmpty { email } ?: email,
                    if (agent) labels.agent else email,
                    SearchDoor.Thing(if (agent) SearchKind.AGENT else SearchKind.PERSON, email),
                )
            }
        }
        val kindLabel = when (thread.kind) {
            // More than one listed peer means group, so a direct message that reaches this point
            // with zero or one peer is labelled direct.
            ThreadKind.DM -> if ((thread.peers?.size ?: 0) > 1) labels.group else labels.direct
            ThreadKind.TEAM -> labels.teamRoom
            else -> labels.channel
        }
        return SearchRow(
            SearchKind.THREAD,
            thread.id, title, kindLabel,
            SearchDoor.Thing(SearchKind.THREAD, thread.id),
        )
    }

    /**
     * Documents always get a row, and only the subtitle can be overridden.
     */
    fun document(
        id: String,
        title: String,
        subtitle: String = "Document",
    ): SearchRow =
        SearchRow(
            SearchKind.DOCUMENT, id, title, subtitle,
            SearchDoor.Thing(SearchKind.DOCUMENT, id),
        )

    /**
     * Every label is read from the context's resources on each call, and the result is then handed
     * to thread in place of a Context.
     */
    fun threadLabels(context: Context) = ThreadLabels(
        agent = context.getString(R.string.home_kind_agent),
        group = context.getString(R.string.home_recent_group),
        direct = context.getString(R.string.home_recent_direct),
        teamRoom = context.getString(R.string.home_recent_team_room),
        channel = context.getString(R.string.home_recent_channel),
        conversation = context.getString(R.string.home_kind_thread),
    )
}
