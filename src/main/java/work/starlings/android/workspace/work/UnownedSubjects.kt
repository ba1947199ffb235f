/*
 * Reduces each Mine item to a subject key and title, then uses those keys twice: shown drops items
 * whose key is in the hidden set, and choices counts items per key.
 */
package work.starlings.android.workspace.work

import work.starlings.android.MineOriginFilter
import work.starlings.android.WorkPlan
import work.starlings.contracts.CrmUnownedSubject

/**
 * Offers per-subject choices over Mine's queue and applies the local mask.
 */
object UnownedSubjects {
    /**
     * UnownedPrefs falls back to this when no stored origin matches.
     */
    val defaultOrigin = MineOriginFilter.TASK

    /**
     * The key joins kind and id with a colon; an issue missing from the map gives null.
     */
    fun subject(item: MineItem, issueSubjects: Map<String, CrmUnownedSubject>): Pair<String, String>? = when (item) {
        is MineItem.Task -> item.keys.subject(item.task.subjectTitle)?.let { "${it.kind.value}:${it.id}" to it.title }
        is MineItem.Issue -> issueSubjects[item.issue.id]?.let { "${it.kind.value}:${it.id}" to it.title }
    }

    /**
     * Items without a subject are always kept, whatever is hidden.
     */
    fun shown(plan: WorkPlan<MineItem>, hidden: Set<String>, issueSubjects: Map<String, CrmUnownedSubject>): WorkPlan<MineItem> =
        if (hidden.isEmpty()) plan else plan.filtered { val subject = subject(it, issueSubjects); subject == null || subject.first !in hidden }

    /**
     * Each choice takes its title from the first item seen for its key; three items under one key
     * give a count of 3.
     */
    fun choices(plan: WorkPlan<MineItem>, origin: MineOriginFilter, issueSubjects: Map<String, CrmUnownedSubject>): List<Choice> =
        plan.order
            .filter { origin == MineOriginFilter.ALL || it.workOrigin.wire == origin.wire }
            .mapNotNull { subject(it, issueSubjects) }
            .groupingBy { it.first }
            .fold({ key, first -> Choice(key, first.second, 0) }) { key, choice, value -> choice.copy(count = choice.count + 1) }
            .values
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })

    data class Choice(val key: String, val title: String, val count: Int)
}
