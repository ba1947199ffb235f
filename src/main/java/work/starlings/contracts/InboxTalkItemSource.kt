/*
 * Wraps a source label in an inline value class that serializes as the bare string, with "mention"
 * as its only predefined constant.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class InboxTalkItemSource(val value: String) {
    companion object {
        val MENTION = InboxTalkItemSource("mention")
        val known = listOf(MENTION)
    }
}
