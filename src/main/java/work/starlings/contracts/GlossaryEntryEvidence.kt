package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** evidence: 用語がどこで作られたかの証拠。 */
@Serializable
data class GlossaryEntryEvidence(
    val room: String,
    @SerialName("meeting_id") val meetingId: String,
    @SerialName("item_id") val itemId: String,
)
