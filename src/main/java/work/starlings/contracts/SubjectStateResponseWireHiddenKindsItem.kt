/*
 * Wraps a subject kind as an open string value, so unknown strings are kept alongside the four
 * named constants in known. The class names a custom serializer that is given of as its wrap
 * function and value as its unwrap function, so alias rewriting happens in of.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable(with = SubjectStateResponseWireHiddenKindsItem.Serializer::class)
@JvmInline
value class SubjectStateResponseWireHiddenKindsItem(val value: String) {
    companion object {
        val PROJECT: SubjectStateResponseWireHiddenKindsItem = SubjectStateResponseWireHiddenKindsItem("project")
        val LEAD: SubjectStateResponseWireHiddenKindsItem = SubjectStateResponseWireHiddenKindsItem("lead")
        val ORGANIZATION: SubjectStateResponseWireHiddenKindsItem = SubjectStateResponseWireHiddenKindsItem("organization")
        val EVENT: SubjectStateResponseWireHiddenKindsItem = SubjectStateResponseWireHiddenKindsItem("event")
        val known: List<SubjectStateResponseWireHiddenKindsItem> = listOf(PROJECT, LEAD, ORGANIZATION, EVENT)
        val readAliases: Map<String, String> = mapOf(
            "partner" to "organization",
        )
        /**
         * Example: "partner" yields a value equal to ORGANIZATION, while a string with no alias,
         * such as "person", is wrapped unchanged.
         */
        fun of(raw: String): SubjectStateResponseWireHiddenKindsItem = SubjectStateResponseWireHiddenKindsItem(readAliases[raw] ?: raw)
    }

    object Serializer : WireOpenEnumSerializer<SubjectStateResponseWireHiddenKindsItem>(
        serialName = "work.starlings.contracts.SubjectStateResponseWireHiddenKindsItem",
        wrap = Companion::of,
        unwrap = SubjectStateResponseWireHiddenKindsItem::value,
    )
}
