package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Comment entry in the inbox. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxCommentItem(
    val key: String,
    val at: Long,
    @EncodeDefault
    val source: InboxCommentItemSource = InboxCommentItemSource.COMMENT,
    val document: InboxCommentDocument,
    val subject: InboxSubjectRef? = null,
    val thread: DocsAnnotation,
    val latest: DocsAnnotation,
    val replies: Long,
) : InboxItem
