/*
 * Models the subject kind as an open string enum, so any string can be held, not just the two
 * named constants in known. Serializer gives WireOpenEnumSerializer the companion's of as wrap and
 * the held value as unwrap, so legacy aliases in readAliases are rewritten before wrapping.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Commercial inbox item subject kind. This is an open wire enum. */
@Serializable(with = InboxCommercialItemSubjectKind.Serializer::class)
@JvmInline
public value class InboxCommercialItemSubjectKind(
    public val value: String,
) {
    public companion object {
        public val LEAD: InboxCommercialItemSubjectKind = InboxCommercialItemSubjectKind("lead")

        public val ORGANIZATION: InboxCommercialItemSubjectKind = InboxCommercialItemSubjectKind("organization")

        public val known: List<InboxCommercialItemSubjectKind> =
            listOf(
                LEAD,
                ORGANIZATION,
            )

        /**
         * Keys are legacy strings and values are current kind strings; for example, of("partner")
         * yields a kind whose value is "organization", equal to ORGANIZATION.
         */
        public val readAliases: Map<String, String> =
            mapOf(
                "partner" to "organization",
            )

        // Legacy aliases are mapped; any other value is kept exactly as read.
        public fun of(raw: String): InboxCommercialItemSubjectKind = InboxCommercialItemSubjectKind(readAliases[raw] ?: raw)
    }

    /**
     * The unwrap lambda returns value as held, so an alias rewritten by of is written back in its
     * current form.
     */
    public object Serializer :
        WireOpenEnumSerializer<InboxCommercialItemSubjectKind>(
            "work.starlings.contracts.InboxCommercialItemSubjectKind",
            wrap = { of(it) },
            unwrap = { it.value },
        )
}
