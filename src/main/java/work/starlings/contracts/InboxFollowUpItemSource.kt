/*
 * Wraps a source string that serializes as a plain string, so any value decodes, not only listed
 * ones.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class InboxFollowUpItemSource(val value: String) {
    override fun toString(): String = value

    companion object {
        val FOLLOWUP: InboxFollowUpItemSource = InboxFollowUpItemSource("followup")

        /**
         * Recognized values, here only FOLLOWUP.
         */
        val known: List<InboxFollowUpItemSource> = listOf(
                FOLLOWUP,
            )
    }
}
