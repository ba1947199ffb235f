/*
 * Wraps a relationship label in an inline String value class, so kotlinx serialization writes it
 * as the bare string and accepts any label, not only the three predefined ones.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
public value class CrmSubjectDetailWireRelationshipsItem(public val value: String) {
    public companion object {
        public val CLIENT: CrmSubjectDetailWireRelationshipsItem = CrmSubjectDetailWireRelationshipsItem("client")
        public val PARTNER: CrmSubjectDetailWireRelationshipsItem = CrmSubjectDetailWireRelationshipsItem("partner")
        public val PROSPECT: CrmSubjectDetailWireRelationshipsItem = CrmSubjectDetailWireRelationshipsItem("prospect")

        /**
         * Lists only the predefined constants; a decoded label missing from this list is still a
         * valid instance.
         */
        public val known: List<CrmSubjectDetailWireRelationshipsItem> = listOf(
                CLIENT,
                PARTNER,
                PROSPECT,
            )
    }
}
