/*
 * Wraps a subject-group string in an inline value class with named constants. Its serializer wraps
 * through of(), which rewrites legacy aliases first, and unwraps to the stored value unchanged.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Open set of subject groups for recent inbox entries. Values outside [known] are kept as
 * received; legacy names listed in [readAliases] are mapped on read.
 */
@JvmInline
@Serializable(with = InboxRecentEntrySubjectGroup.Serializer::class)
value class InboxRecentEntrySubjectGroup(val value: String) {
    companion object {
        val INTERNAL = InboxRecentEntrySubjectGroup("internal")
        val CLIENTS = InboxRecentEntrySubjectGroup("clients")
        val PARTNERS = InboxRecentEntrySubjectGroup("partners")
        val EVENTS = InboxRecentEntrySubjectGroup("events")
        val SALES = InboxRecentEntrySubjectGroup("sales")

        /**
         * of() never consults this list, so a value missing from it still round-trips unchanged.
         */
        val known: List<InboxRecentEntrySubjectGroup> = listOf(
            INTERNAL,
            CLIENTS,
            PARTNERS,
            EVENTS,
            SALES,
        )

        val readAliases: Map<String, String> = mapOf(
            "envisioning" to "internal",
        )

        /**
         * Lookup is exact and case-sensitive: of("envisioning") equals INTERNAL, while
         * of("Envisioning") or of("vendors") wrap the input string unchanged.
         */
        fun of(raw: String): InboxRecentEntrySubjectGroup =
            InboxRecentEntrySubjectGroup(readAliases[raw] ?: raw)
    }

    internal object Serializer : WireOpenEnumSerializer<InboxRecentEntrySubjectGroup>(
        serialName = "work.starlings.contracts.InboxRecentEntrySubjectGroup",
        wrap = { InboxRecentEntrySubjectGroup.of(it) },
        unwrap = { it.value },
    )
}
