package work.starlings.android.workspace.work

/**
 * A subject's pane set: the layout of its kind, filtered by the needs the subject meets.
 */
internal object SubjectPanes {
    /** What a pane needs from the subject to be shown. */
    internal enum class Need(val id: String) {
        /** The subject has a linked repository. */
        REPO("repo"),

        /** The screen is narrow. */
        NARROW("narrow"),

        /** The subject has documents. */
        DOCS("docs"),

        /** Always met. */
        CORE("core"),
    }

    /** The panes of each subject kind, in display order. */
    val layout: Map<String, List<SubjectPane>> = mapOf(
        "project" to listOf(SubjectPane.OVERVIEW, SubjectPane.TALK, SubjectPane.BOARD, SubjectPane.TASKS, SubjectPane.ISSUES, SubjectPane.INTERACTIONS, SubjectPane.DOCUMENTS, SubjectPane.FIELDS),
        "lead" to listOf(SubjectPane.OVERVIEW, SubjectPane.TALK, SubjectPane.TASKS, SubjectPane.INTERACTIONS, SubjectPane.DOCUMENTS, SubjectPane.FIELDS),
        "organization" to listOf(SubjectPane.OVERVIEW, SubjectPane.PARTNER, SubjectPane.TALK, SubjectPane.TASKS, SubjectPane.INTERACTIONS, SubjectPane.DOCUMENTS, SubjectPane.FIELDS),
        "event" to listOf(SubjectPane.OVERVIEW, SubjectPane.EVENT, SubjectPane.TALK, SubjectPane.TASKS),
    )

    /** The panes that have a body to draw. */
    val drawn: Set<SubjectPane> = setOf(
        SubjectPane.OVERVIEW, SubjectPane.TALK, SubjectPane.TASKS, SubjectPane.ISSUES, SubjectPane.BOARD, SubjectPane.INTERACTIONS, SubjectPane.FIELDS, SubjectPane.DOCUMENTS, SubjectPane.PARTNER, SubjectPane.EVENT,
    )

    /**
     * The subject's panes, in order — [layout] for [kind] (the overview alone for an unknown kind),
     * keeping each pane whose need is null or in [has].
     */
    fun panes(kind: String, has: Set<Need>): List<SubjectPane> = (layout[kind] ?: listOf(SubjectPane.OVERVIEW)).filter { it.need == null || it.need in has }

    /**
     * The pane to show for [asked]: TALK only when [narrow] (else OVERVIEW); an asked pane that is in [tabs],
     * or ISSUES on a project, as asked; otherwise TALK when it is a tab, else OVERVIEW.
     */
    fun showing(asked: SubjectPane, tabs: List<SubjectPane>, narrow: Boolean, isProject: Boolean): SubjectPane = when {
        // Checked first, so off a narrow screen TALK yields OVERVIEW even when tabs still lists
        // it.
        asked == SubjectPane.TALK && !narrow -> SubjectPane.OVERVIEW
        asked in tabs -> asked
        // ISSUES opens on a project even when absent from tabs, as it is when no repository is
        // linked and the REPO need drops it.
        asked == SubjectPane.ISSUES && isProject -> asked
        // Fallback for an asked pane not in tabs: e.g. DOCUMENTS on a lead without documents, on a
        // narrow screen, gives TALK.
        SubjectPane.TALK in tabs -> SubjectPane.TALK
        else -> SubjectPane.OVERVIEW
    }

    /** [panes] limited to the [drawn] panes. */
    fun shown(kind: String, hasRepo: Boolean, hasDocs: Boolean, narrow: Boolean = true): List<SubjectPane> = panes(kind, hasRepo, hasDocs, narrow).filter { it in drawn }

    /** [panes] for the needs the flags grant; CORE is always granted. */
    fun panes(kind: String, hasRepo: Boolean, hasDocs: Boolean, narrow: Boolean): List<SubjectPane> = panes(kind, buildSet {
        // Only membership is tested by panes, so the order of these adds does not matter.
        if (narrow) add(Need.NARROW)
        add(Need.CORE)
        // Without REPO, ISSUES is filtered out of a project's panes.
        if (hasRepo) add(Need.REPO)
        if (hasDocs) add(Need.DOCS)
    })

    /**
     * The pane a request opens: the pane for a [create] kind, else the drawn pane named [pane], or null.
     */
    fun requested(pane: String?, create: String?): SubjectPane? = when (create) {
        "task" -> SubjectPane.TASKS
        "issue" -> SubjectPane.ISSUES
        "document" -> SubjectPane.DOCUMENTS
        else -> SubjectPane.of(pane)?.takeIf { it in drawn }
    }
}
