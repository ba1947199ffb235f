package work.starlings.android.workspace.work

/** The responsible person of a project or a lead. */
data class Responsible(val email: String, val chosen: Boolean) {

    /**
     * offersChoice checks only a chosen responsible; an inferred one always leaves the choice
     * offered.
     */
    companion object {
        /**
         * Any other status, including an unknown one, is left out of the tally.
         */
        private val OPEN = setOf("pending", "in_progress", "review", "blocked")

        /** True when the given email differs from the currently chosen responsible. */
        fun offersChoice(kind: String, email: String, current: Responsible?): Boolean =
            (kind == "project" || kind == "lead") &&
                email.trim().lowercase() != current?.takeIf { it.chosen }?.email

        /**
         * The current answer, or null. An explicit responsible email wins; otherwise the assignee with
         * the most open tasks, the alphabetically first one on a tie.
         */
        fun of(kind: String, responsibleEmail: String?, tasks: List<Task>): Responsible? {
            if (kind != "project" && kind != "lead") return null
            // A blank explicit email falls through to the task tally.
            responsibleEmail?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { return Responsible(it, chosen = true) }
            // Sorted keys plus strict > let the alphabetically first email win ties: a=2, b=2
            // gives a.
            val tally = sortedMapOf<String, Int>()
            for (task in tasks) {
                if (task.status !in OPEN) continue
                val assignee = task.assigneeEmail?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: continue
                tally[assignee] = (tally[assignee] ?: 0) + 1
            }
            var top: String? = null
            var most = 0
            for ((email, count) in tally) {
                if (count > most) {
                    most = count
                    top = email
                }
            }
            // Null when no open task has an assignee.
            return top?.let { Responsible(it, chosen = false) }
        }
    }

    /** A task reduced to its assignee and status. */
    data class Task(val assigneeEmail: String?, val status: String)
}
