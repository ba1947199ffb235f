package work.starlings.android.share

import kotlinx.serialization.Serializable

/**
 * A share waiting in the on-device outbox.
 *
 * [workspaceOrigin] records the origin the share belongs to.
 */
@Serializable
data class ShareOutboxItem(
    val id: String,
    val createdAt: Long,
    val workspaceOrigin: String,
    val kind: Kind,
    val url: String? = null,
    val title: String? = null,
    val note: String = "",
    // Plain text carried with the share.
    val body: String? = null,
) {
    /**
     * Serialized by constant name, so renaming LINK or NOTE stops already-encoded items from
     * decoding.
     */
    @Serializable
    enum class Kind { LINK, NOTE }
}
