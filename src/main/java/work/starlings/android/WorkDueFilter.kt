package work.starlings.android

/** Due-date scope for the board. */
enum class WorkDueFilter(val wire: String, val title: String) {
    /**
     * Each entry pairs a [wire] key with a display [title].
     */
    ANY("any", "Any date"),
    OVERDUE("overdue", "Overdue"),
}
