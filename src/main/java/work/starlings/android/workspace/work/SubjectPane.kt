package work.starlings.android.workspace.work

/**
 * A pane of the subject container. Each pane carries its own [need], so it drops from
 * [SubjectPanes.panes] exactly when the subject does not meet that need.
 */
enum class SubjectPane(
    /** The id a `pane` request names. */
    val id: String,
    /** The [SubjectPanes.Need] admitting the pane; null is a pane every subject has. */
    internal val need: SubjectPanes.Need? = null,
) {
    /** The dashboard — the fallback pane. */
    OVERVIEW("overview"),

    /** The talk thread, admitted only on a narrow screen. */
    TALK("talk", SubjectPanes.Need.NARROW),

    /** The subject's tasks. */
    TASKS("tasks"),

    /** The subject's issues, admitted only when a repository is linked. */
    ISSUES("issues", SubjectPanes.Need.REPO),

    /** The subject's board. */
    BOARD("board"),

    /** The subject's interactions. */
    INTERACTIONS("interactions"),

    /** The subject's context fields. */
    FIELDS("fields"),

    /** The subject's documents, admitted only when the subject has documents. */
    DOCUMENTS("documents", SubjectPanes.Need.DOCS),

    /** The partner surface. */
    PARTNER("partner"),

    /** The event as a pane. */
    EVENT("event");

    companion object {
        /**
         * Returns null for a null or unknown id, since every entry's id is non-null; the first
         * match in declaration order wins.
         */
        fun of(id: String?): SubjectPane? = entries.firstOrNull { it.id == id }
    }
}
