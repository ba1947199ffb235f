package work.starlings.android.workspace.team

import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.TaskKeys
import work.starlings.android.workspace.work.TaskStatus
import work.starlings.contracts.CrmMyTaskWire

object SharedWork {

    /**
     * The first non-null id wins, in the order project, lead, event, then partner organization. A
     * task carrying both a project and a lead groups under the project. It returns null when the
     * task has none of these.
     */
    fun key(task: CrmMyTaskWire): String? =
        task.projectId ?: task.leadId ?: task.eventId ?: TaskKeys.of(task).partnerOrganizationId

    /**
     * One person's current work, keyed by what it is against. Finished work is excluded, and
     * tasks without any key are dropped.
     */
    private fun subjectsGrouped(tasks: List<CrmMyTaskWire>): Map<String, List<CrmMyTaskWire>> =
        tasks
            .filterNot { TaskStatus.of(it.status).isFinished }
            .mapNotNull { wire -> key(wire)?.let { it to wire } }
            .groupBy { it.first }
            .mapValues { (_, pairs) -> pairs.map { it.second } }

    /**
     * Both people's unfinished work folded around one place, capped to where it meets.
     *
     * A place appears only when **both** [mine] and [theirs] have work there, and only when it
     * resolves to a subject. The result is ordered by total work, largest first.
     */
    fun subjects(
        mine: List<CrmMyTaskWire>,
        theirs: List<CrmMyTaskWire>,
    ): List<SharedSubject> {
        val yours = subjectsGrouped(mine)
        val theirsBySubject = subjectsGrouped(theirs)
        // Iteration follows their grouping. The sort is stable, so places with equal totals keep
        // that order.
        return theirsBySubject.mapNotNull { (subjectId, partnerTasks) ->
            val yourTasks = yours[subjectId] ?: return@mapNotNull null
            // The name comes from their first task there. If it does not resolve, the place is
            // dropped even though both people have work in it.
            val name: SubjectRef = TaskKeys.of(partnerTasks.first()).subject(partnerTasks.first().subjectTitle)
                ?: return@mapNotNull null
            // Counts are per person. For example, 3 of theirs and 2 of mine sort as 5.
            SharedSubject(
                subjectId,
                name,
                partnerTasks.size,
                yourTasks.size,
            )
        }.sortedByDescending { it.theirs + it.mine }
    }
}
