package work.starlings.android.workspace.team

import work.starlings.android.workspace.work.WorkRoute
import work.starlings.contracts.PeerWire
import work.starlings.contracts.ThreadSummaryWire

/** Where the Team surface is pointed, parsed from a route hash. Paths outside /team parse to null;
 *  /team paths that name no known record fall back to the roster. */
sealed interface TeamRoute {
    data object Roster : TeamRoute
    /** A colleague's profile. localPart is the part of the mailbox before the '@'; verb is the
     *  optional "do=" query value. */
    data class Peer internal constructor(val localPart: String, val agent: Boolean, val verb: String? = null) : TeamRoute
    data class Thread(val id: String) : TeamRoute

    companion object {
        private val RECORD_PATH = Regex("^/team/(person|agent|thread)/([^/]+)/?$")

        /** Parse a route: the fragment is dropped and the query is read for "do=". */
        fun parse(route: String): TeamRoute? {
            // The fragment is cut first so a '#' after the query never leaks into the "do=" value.
            val noFragment = route.substringBefore('#')
            val path = noFragment.substringBefore('?')
            val query = noFragment.substringAfter('?', "")
            // The prefix check ignores case but RECORD_PATH does not, so "/TEAM/person/x" gets
            // past here and falls back to Roster.
            if (!path.equals("/team", true) && !path.startsWith("/team/", true)) return null
            // Covers "/team/", unknown kinds and extra segments such as "/team/person/a/b".
            val match = RECORD_PATH.find(path) ?: return Roster
            val part = WorkRoute.decode(match.groupValues[2]) ?: return Roster

            if (match.groupValues[1] == "thread") return Thread(part)
            // Only the first "do=" counts; a blank value becomes null.
            val verb = query.split('&').firstOrNull { it.startsWith("do=") }
                ?.substringAfter('=')
                ?.let { WorkRoute.decode(it, true)?.trim()?.ifEmpty { null } }
            return Peer(part, match.groupValues[1] == "agent", verb)
        }

        /** The colleague record a route points at: by mailbox front and kind, else by whole address. */
        fun peer(route: Peer, peers: List<PeerWire>): PeerWire? {
            val exact = peers.firstOrNull {
                it.isAgent == route.agent &&
                    it.email.substringBefore('@').equals(route.localPart, ignoreCase = true)
            }
            if (exact != null) return exact
            // Second pass ignores kind and lets a full address like "a@b" in the segment still
            // resolve.
            return peers.firstOrNull { it.email.equals(route.localPart, ignoreCase = true) }
        }

        /** The thread a route points at: the team room, else by id across the three buckets; a grouped
         *  thread opens the group, a known colleague opens the pair, anything else opens the direct thread. */
        fun address(route: Thread, threads: TeamThreads, peers: List<PeerWire>): ThreadAddress? {
            // "team" is checked before lookup, so a bucket thread with that id is never reached.
            if (route.id == "team") return ThreadAddress.team
            val thread = (threads.directs + threads.groups + threads.unread).firstOrNull { it.id == route.id } ?: return null
            ThreadAddress.group(thread)?.let { return it }
            // singleOrNull yields null for zero or several peers, which falls through to the
            // direct thread.
            val peerEmail = thread.peerEmail ?: thread.peers?.singleOrNull()?.email
            val peer = peerEmail?.let { email -> peers.firstOrNull { it.email.equals(email, ignoreCase = true) } }
            return peer?.let { ThreadAddress.peer(it) } ?: ThreadAddress.direct(thread)
        }
    }
}
