package work.starlings.android.workspace.team

/**
 * The sidebar, divided into blocks.
 *
 * Each block folds independently and its fold persists under a key in the
 * `meet.sidebarFold.*` namespace, suffixed with the block's caption key.
 *
 * Order: yourself, then groups, then people, then agents.
 */
enum class TeamBlock(
    /** Stable id of the block. */
    val id: String,
    /** Caption key resolved against the bundle. */
    val key: String,
    /** A block with this flag set is not drawn while it has nothing to show. */
    val hidesWhenEmpty: Boolean,
) {
    /**
     * Declaration order is draw order, because visible filters entries in place.
     */
    YOU("you", "team.you", hidesWhenEmpty = true),
    GROUPS("groups", "team.groups", hidesWhenEmpty = true),
    PEOPLE("people", "team.people", hidesWhenEmpty = true),
    /**
     * Every block hides when empty, so visible with all four empty returns an empty list.
     */
    AGENTS("agents", "team.agents", hidesWhenEmpty = true);

    /** The fold-store key, in the `meet.sidebarFold.*` namespace. */
    val foldKey: String get() = FOLD_PREFIX + key

    companion object {
        /**
         * Changing this prefix or a caption key loses previously stored folds. PEOPLE stores under
         * "meet.sidebarFold.team.people".
         */
        const val FOLD_PREFIX = "meet.sidebarFold."

        /** The blocks worth drawing, given which of them currently have nothing to show. */
        fun visible(empty: Set<TeamBlock>): List<TeamBlock> =
            entries.filterNot { it.hidesWhenEmpty && it in empty }
    }
}
