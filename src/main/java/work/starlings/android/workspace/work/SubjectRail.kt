package work.starlings.android.workspace.work

import work.starlings.android.RankedWorkSubject
import work.starlings.android.WorkRankSignals
import work.starlings.android.WorkRankSubject
import work.starlings.android.WorkSubjectRanker
import work.starlings.contracts.CrmSubjectWire

/**
 * Ranks the owner's subjects with the shared WorkSubjectRanker.
 */
object SubjectRail {
    fun rail(
        subjects: List<CrmSubjectWire>,
        states: SubjectStates,
        searching: Boolean,
        unread: Set<String>,
        now: Long,
        holding: String?,
        previous: List<String>,
    ): List<CrmSubjectWire> {
        // Keep the first subject per kind-qualified state key.
        val deduped = subjects.distinctBy { SubjectState.key(it.kind.value, it.id) }
        // While searching, unlisted subjects remain candidates so they can still be found.
        val candidates = deduped.filter { searching || states.resolved(it).listed }
        // Used to map ranked entries back to their wire subjects.
        val byId = candidates.associateBy { it.id }
        val ranked = WorkSubjectRanker.rail(
            subjects = candidates.map {
                WorkRankSubject(
                    id = it.id,
                    title = it.title,
                    kind = it.kind.value,
                    openTasks = (it.openTasks ?: 0).toInt(),
                    overdueTasks = (it.overdueTasks ?: 0).toInt(),
                    lastActivityAt = it.lastActivityAt,
                    eventDate = it.eventDate,
                )
            },
            signals = candidates.associate {
                it.id to WorkRankSignals(
                    starred = states.resolved(it).starred,
                    unread = it.id in unread,
                )
            },
            now = now,
            holding = holding,
            previous = previous,
        )
        // The result keeps the ranker's order. Ranked ids not among the candidates are dropped.
        return ranked.mapNotNull { byId[it.subject.id] }
    }
}
