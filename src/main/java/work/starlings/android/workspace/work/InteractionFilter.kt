package work.starlings.android.workspace.work

import work.starlings.contracts.CrmInteraction

/**
 * Interaction kind filter over the unified interactions list. [ALL] matches
 * every interaction; the other entries match by their wire type.
 */
enum class InteractionFilter(val wire: String) {
    ALL("all"),
    MEETING("meeting"),
    EMAIL("email"),
    CALL("call"),
    WEB("web"),
    NOTE("note");

    /**
     * Exact string comparison against the wire value, so a type matching no entry passes only ALL.
     */
    fun matches(interaction: CrmInteraction) = this == ALL || wire == interaction.type.value
}
