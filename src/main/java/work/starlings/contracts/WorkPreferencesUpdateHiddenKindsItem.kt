/*
 * Models one hidden-kind entry as an open set of strings. Any string is accepted, and the four
 * constants name the known ones. The serializer builds values through of, so an old spelling is
 * mapped before wrapping. Writing uses value directly, so an alias that was read in is written
 * back under its current name.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable(with = WorkPreferencesUpdateHiddenKindsItem.Serializer::class)
value class WorkPreferencesUpdateHiddenKindsItem(val value: String) {
    companion object {
        val PROJECT: WorkPreferencesUpdateHiddenKindsItem = WorkPreferencesUpdateHiddenKindsItem("project")

        val LEAD: WorkPreferencesUpdateHiddenKindsItem = WorkPreferencesUpdateHiddenKindsItem("lead")

        val ORGANIZATION: WorkPreferencesUpdateHiddenKindsItem = WorkPreferencesUpdateHiddenKindsItem("organization")

        val EVENT: WorkPreferencesUpdateHiddenKindsItem = WorkPreferencesUpdateHiddenKindsItem("event")

        val known: List<WorkPreferencesUpdateHiddenKindsItem> =
            listOf(PROJECT, LEAD, ORGANIZATION, EVENT)

        val readAliases: Map<String, String> =
            mapOf("partner" to "organization")

        /**
         * For example, of("partner") gives a value equal to ORGANIZATION, while a string with no
         * alias, such as "custom", is wrapped unchanged.
         */
        fun of(raw: String): WorkPreferencesUpdateHiddenKindsItem =
            WorkPreferencesUpdateHiddenKindsItem(readAliases[raw] ?: raw)
    }

    object Serializer : WireOpenEnumSerializer<WorkPreferencesUpdateHiddenKindsItem>(
        serialName = "work.starlings.contracts.WorkPreferencesUpdateHiddenKindsItem",
        wrap = { of(it) },
        unwrap = { it.value },
    )
}
