package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind

/**
 * The sections a Context page may hold, in canonical order. Which sections a kind keeps is one
 * place — [layout] — and which clients leave a section out is [notOn].
 */
enum class ContextBlock(val id: String) {
    /**
     * blocks keeps each layout list's own order and does not sort, so lists must follow this
     * declaration order to stay canonical.
     */
    TEAM("team"),
    AGENTS("agents"),
    WHEN("when"),
    WHERE("where"),
    LINKS("links"),
    WEBSITE("website"),
    WORK("work"),
    GOALS("goals"),
    RELATIONSHIP("relationship"),
    ABOUT("about"),
    EMAIL("email"),

    ;

    /**
     * A kind absent from layout gets no sections. With the default client "ios", a project loses
     * GOALS and shows six sections.
     */
    companion object {
        /** Per kind: which sections its body carries. */
        val layout: Map<String, List<ContextBlock>> = mapOf(
            "project" to listOf(TEAM, AGENTS, WORK, GOALS, RELATIONSHIP, ABOUT, EMAIL),
            "lead" to listOf(TEAM, AGENTS, WORK, RELATIONSHIP, ABOUT, EMAIL),
            "organization" to listOf(TEAM, AGENTS, WORK, RELATIONSHIP, ABOUT, EMAIL),
            "event" to listOf(TEAM, AGENTS, WHEN, WHERE, LINKS, WEBSITE, WORK, EMAIL),
        )

        /** Per-client omissions: a section listed here is left out of [blocks] for those clients. */
        val notOn: Map<ContextBlock, Set<String>> = mapOf(
            GOALS to setOf("mac", "ios", "web"),
        )

        /** [kind]'s sections in canonical order, minus [client]'s omissions ([client] defaults to "ios"). */
        fun blocks(kind: CrmSubjectKind, client: String = "ios"): List<ContextBlock> =
            (layout[kind.value] ?: emptyList()).filter { client !in (notOn[it] ?: emptySet()) }
    }
}
