package work.starlings.android

/** The holder picker's selection. [ANYONE] = no holder filter. */
enum class WorkHolderChoice(val wire: String, val title: String) {
    /**
     * Entries carry a [wire] key and a display [title], like [WorkDueFilter].
     */
    ANYONE("anyone", "Anyone"),
    PEOPLE("people", "People"),
    AGENTS("agents", "Any agent");
}
