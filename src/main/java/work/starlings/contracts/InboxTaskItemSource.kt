package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * The source of a task inbox item.
 */
@Serializable
@JvmInline
value class InboxTaskItemSource(val value: String) {
    companion object {
        val TASK: InboxTaskItemSource = InboxTaskItemSource("task")

        /**
         * Any string decodes into this type; only TASK is listed as known.
         */
        val known: List<InboxTaskItemSource> = listOf(TASK)
    }
}
