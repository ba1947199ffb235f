package work.starlings.android.workspace.work

import work.starlings.android.WorkStage
import work.starlings.contracts.SubjectStateResponseWire
import work.starlings.contracts.SubjectStateResponseWireBoardHiddenStagesItem
import work.starlings.contracts.WorkPreferencesUpdate
import work.starlings.contracts.WorkPreferencesUpdateBoardHiddenStagesItem

/**
 * Which board columns this person hides. This only decides which columns are drawn.
 */
object BoardColumns {
    /** The board's hidden columns, from the state the account already carries. */
    fun hidden(state: SubjectStateResponseWire?): Set<WorkStage> =
        (state?.boardHiddenStages ?: emptyList())
            .mapNotNull { wire -> WorkStage.entries.firstOrNull { it.wire == wire.value } }
            .toSet()

    /** The same hidden set with one column's visibility flipped - the single edit the switches make. */
    fun toggled(hidden: Set<WorkStage>, stage: WorkStage, shown: Boolean): Set<WorkStage> =
        if (shown) hidden - stage else hidden + stage

    /**
     * The write that persists [stages]. An empty set is a real value - every column drawn - so it
     * is written, never omitted.
     */
    fun update(stages: Set<WorkStage>): WorkPreferencesUpdate = WorkPreferencesUpdate(
        boardHiddenStages = WorkStage.entries.filter { it in stages }
            .map { WorkPreferencesUpdateBoardHiddenStagesItem(it.wire) },
    )

    /**
     * The held state with its hidden columns swapped in.
     */
    fun with(state: SubjectStateResponseWire, stages: Set<WorkStage>): SubjectStateResponseWire = state.copy(
        boardHiddenStages = WorkStage.entries.filter { it in stages }
            .map { SubjectStateResponseWireBoardHiddenStagesItem(it.wire) },
    )

    /** Sum of [count] over the offered stages that are hidden. */
    fun hiddenCount(offered: List<WorkStage>, hidden: Set<WorkStage>, count: (WorkStage) -> Int): Int =
        offered.filter { it in hidden }.sumOf(count)
}
