/*
 * Keeps open cards in sections with a flat order and an id-to-section index, and narrows them.
 * Both filter overloads rebuild all three collections through the predicate version. In it, order
 * follows WorkSection.entries, not the old order.
 */
package work.starlings.android

import java.time.ZoneId

data class WorkPlan<T : WorkCard>(
    val order: List<T>,
    val sections: Map<WorkSection, List<T>>,
    val sectionOf: Map<String, WorkSection>,
) {
    val openCount: Int get() = order.size
    val lateCount: Int get() = count(WorkSection.LATE)

    fun items(section: WorkSection): List<T> = sections[section] ?: emptyList()
    fun count(section: WorkSection): Int = items(section).size

    fun filtered(include: (T) -> Boolean): WorkPlan<T> {
        // Sections left empty are dropped, so sections and sectionOf never list a section with no
        // cards.
        val kept = WorkSection.entries.associateWith { items(it).filter(include) }
            .filterValues { it.isNotEmpty() }
        return WorkPlan(
            order = WorkSection.entries.flatMap { kept[it] ?: emptyList() },
            sections = kept,
            sectionOf = kept.flatMap { (section, cards) -> cards.map { it.workId to section } }.toMap(),
        )
    }

    fun filtered(filter: MineFilter, now: Long, zone: ZoneId): WorkPlan<T> {
        val focusKeys =
            if (filter.section == MineSectionFilter.FOCUS) WorkItems.focusRows(this, now, zone).map { it.workId }.toSet()
            else null
        return filtered { item ->
            val byLane = focusKeys?.contains(item.workId)
                ?: (filter.section.section?.let { sectionOf[item.workId] == it } ?: true)
            // Origins are matched by their wire strings, so ALL skips the check.
            val byOrigin = (filter.origin == MineOriginFilter.ALL) ||
                item.workOrigin.wire == filter.origin.wire
            byLane && byOrigin
        }
    }

    fun count(filter: MineFilter, now: Long, zone: ZoneId): Int =
        filtered(filter, now, zone).openCount

    companion object  {
    fun <T : WorkCard> empty(): WorkPlan<T> = WorkPlan(emptyList(), emptyMap(), emptyMap())
    }
}
