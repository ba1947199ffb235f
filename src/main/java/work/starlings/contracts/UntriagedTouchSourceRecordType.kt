/*
 * Wraps a source-type string as a serializable inline value with four predefined constants; the
 * constructor accepts any string, not only these four.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class UntriagedTouchSourceRecordType(val value: String) {
    companion object {
        val LEADS = UntriagedTouchSourceRecordType("leads")
        val CONTACTS = UntriagedTouchSourceRecordType("contacts")
        val SUPPORT_CASES = UntriagedTouchSourceRecordType("support_cases")
        val READINESS_ASSESSMENTS = UntriagedTouchSourceRecordType("readiness_assessments")

        /**
         * Holds the four constants in declaration order.
         */
        val known = listOf(
            LEADS,
            CONTACTS,
            SUPPORT_CASES,
            READINESS_ASSESSMENTS,
        )
    }

    /**
     * String interpolation yields the bare string, e.g. leads.
     */
    override fun toString(): String = value
}
