package work.starlings.android.workspace.work

import work.starlings.contracts.CrmResponsiblePartyValue

/**
 * The responsible party as the wire spells it. UNASSIGNED stands for the absence of a party.
 */
enum class TaskSide(val wire: String) {
    TEAM("team"),
    CLIENT("client"),
    UNASSIGNED("unassigned");

    val value: CrmResponsiblePartyValue
        get() = CrmResponsiblePartyValue(wire)

    /**
     * An unknown value folds into UNASSIGNED, so writing it back sends "unassigned", not the
     * original string.
     */
    companion object {
        /** An absent or unknown wire value reads as unassigned. */
        fun of(wire: String?): TaskSide = entries.find { it.wire == wire } ?: UNASSIGNED
    }
}
