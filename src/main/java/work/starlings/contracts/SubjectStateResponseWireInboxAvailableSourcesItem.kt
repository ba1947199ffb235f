/*
 * Wraps a raw inbox source string from subject-state response data in its own type, which
 * serializes as the bare string and comes with sixteen named constants gathered in known. The
 * constructor accepts any string, so values outside the constants still decode and round-trip
 * unchanged. Callers compare against the constants by value and can check membership in known to
 * tell recognised sources from others.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class SubjectStateResponseWireInboxAvailableSourcesItem(val value: String) {
    /**
     * Returns the raw wire string, so a string template with DECISION yields decision rather than
     * a wrapped form.
     */
    override fun toString(): String = value

    /**
     * Each constant equals any instance built from the same string, because value-class equality
     * compares the wrapped value exactly, including case.
     */
    companion object {
        val DECISION: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("decision")
        val QUESTION: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("question")
        val CARD: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("card")
        val FOLLOWUP: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("followup")
        val MENTION: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("mention")
        val GUEST: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("guest")
        val TASK: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("task")
        val NOTE: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("note")
        val SALES: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("sales")
        val COMMENT: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("comment")
        val BOOKING: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("booking")
        val INVITATION: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("invitation")
        val FORWARDED: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("forwarded")
        val INTEREST: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("interest")
        val SUBMISSION: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("submission")
        val COMMERCIAL: SubjectStateResponseWireInboxAvailableSourcesItem =
            SubjectStateResponseWireInboxAvailableSourcesItem("commercial")
        /**
         * Holds all sixteen constants in declaration order. It must stay below them, because
         * companion initializers run top to bottom. A decoded value not matching any constant is
         * simply absent from this list.
         */
        val known: List<SubjectStateResponseWireInboxAvailableSourcesItem> =
            listOf(
                DECISION,
                QUESTION,
                CARD,
                FOLLOWUP,
                MENTION,
                GUEST,
                TASK,
                NOTE,
                SALES,
                COMMENT,
                BOOKING,
                INVITATION,
                FORWARDED,
                INTEREST,
                SUBMISSION,
                COMMERCIAL,
            )
    }
}
