package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One agent's rolling activity; last_replied_at / typical_reply_ms are omitted if unknown. */
@Serializable
data class AgentActivityWire(
    @SerialName("jobs_total") val jobsTotal: Long,
    @SerialName("jobs_30d") val jobs30d: Long,
    @SerialName("resets_30d") val resets30d: Long,
    @SerialName("last_replied_at") val lastRepliedAt: Long? = null,
    @SerialName("typical_reply_ms") val typicalReplyMs: Long? = null,
)
