package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single comment on an issue.
 *
 * [authorAvatarUrl] is null when no avatar is reported for the author.
 * [reactions] is a map of reaction type → count; null when no reactions
 * are present.
 */
@Serializable
public data class CrmIssueComment(
    public val id: Long,
    public val author: String,
    @SerialName("author_avatar_url")
    public val authorAvatarUrl: String? = null,
    public val body: String,
    @SerialName("created_at")
    public val createdAt: String,
    @SerialName("updated_at")
    public val updatedAt: String? = null,
    public val url: String,
    public val reactions: Map<String, Long>? = null,
)
