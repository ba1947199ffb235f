package work.starlings.android

/** Grouped cards for the board, one column per stage. Generic over [T], like [WorkPlan]. */
data class WorkBoard<T : WorkCard>(
    val columns: Map<WorkStage, List<T>>,
    /** Reverse index from a card's id to its stage. */
    val stageOf: Map<String, WorkStage>,
) {
    /**
     * A stage with no column yields an empty list, never null.
     */
    fun items(stage: WorkStage): List<T> = columns[stage] ?: emptyList()
}
