package work.starlings.android.workspace.team

import work.starlings.contracts.CrmSubjectKind

/**
 * The subject of a thread.
 */
sealed interface ThreadTarget {

    /** The team channel. */
    data object Team : ThreadTarget

    /**
     * A peer-directed channel, keyed by the peer's email.
     */
    data class Peer(val email: String) : ThreadTarget

    /**
     * A group direct channel; [emails] are its members.
     */
    data class Group(val emails: List<String>) : ThreadTarget

    /**
     * A CRM subject channel, keyed by [kind] and [id].
     */
    data class Subject(
        val kind: CrmSubjectKind,
        val id: String,
    ) : ThreadTarget
}
