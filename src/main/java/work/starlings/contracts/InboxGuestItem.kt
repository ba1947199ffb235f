package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An [InboxItem] filed under an [InboxGuestItemSubject]. [origin] says who sent it.
 */
@Serializable
data class InboxGuestItem(
    val key: String,
    val at: Long,
    @EncodeDefault val source: InboxGuestItemSource = InboxGuestItemSource.GUEST,
    @SerialName("thread_id") val threadId: String,
    val subject: InboxGuestItemSubject,
    @SerialName("sender_email") val senderEmail: String? = null,
    val preview: String? = null,
    val origin: InboxGuestItemOrigin,
) : InboxItem
