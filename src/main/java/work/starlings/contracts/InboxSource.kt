/*
 * Names where an inbox item comes from as an open string vocabulary: any string can be wrapped and
 * serializes as the bare string. The companion holds sixteen declared constants and lists them in
 * known. Unlisted strings still construct, so code matching on the constants needs a fallback
 * branch.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * D'on surt un [InboxItem]. Un value class d'un sol camp: accepta qualsevol valor,
 * i [known] llista els valors declarats.
 */
@JvmInline
@Serializable
public value class InboxSource(public val value: String) {
    public companion object {
        public val DECISION: InboxSource = InboxSource("decision")
        public val QUESTION: InboxSource = InboxSource("question")
        public val CARD: InboxSource = InboxSource("card")
        public val FOLLOWUP: InboxSource = InboxSource("followup")
        public val MENTION: InboxSource = InboxSource("mention")
        public val GUEST: InboxSource = InboxSource("guest")
        public val TASK: InboxSource = InboxSource("task")
        public val NOTE: InboxSource = InboxSource("note")
        /**
         * Same string as InboxSalesItemSource.SALES, but the two are separate types, so convert
         * through value.
         */
        public val SALES: InboxSource = InboxSource("sales")
        public val COMMENT: InboxSource = InboxSource("comment")
        public val BOOKING: InboxSource = InboxSource("booking")
        public val INVITATION: InboxSource = InboxSource("invitation")
        public val FORWARDED: InboxSource = InboxSource("forwarded")
        public val INTEREST: InboxSource = InboxSource("interest")
        public val SUBMISSION: InboxSource = InboxSource("submission")
        public val COMMERCIAL: InboxSource = InboxSource("commercial")

        /**
         * InboxSource("task") equals TASK, because value-class equality compares value.
         */
        public val known: List<InboxSource> = listOf(
            DECISION, QUESTION, CARD, FOLLOWUP,
            MENTION, GUEST, TASK, NOTE,
            SALES, COMMENT, BOOKING, INVITATION,
            FORWARDED, INTEREST, SUBMISSION, COMMERCIAL,
        )
    }

    /**
     * Returns the raw string, so templates print "sales" rather than a wrapper.
     */
    override fun toString(): String = value
}
