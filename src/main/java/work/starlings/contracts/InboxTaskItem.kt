package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A task presented as an inbox item, together with its subject.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxTaskItem(
    val key: String,
    val at: Long,
    // Always written out, even when it holds the default.
    @EncodeDefault
    val source: InboxTaskItemSource = InboxTaskItemSource.TASK,
    val task: CrmTaskWire,
    val subject: InboxTaskSubjectRef,
) : InboxItem
