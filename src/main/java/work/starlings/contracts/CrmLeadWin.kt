package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to convert a lead into a won project.
 *
 * @property title Optional title for the project; [Patch.Omit] when not sent.
 * @property taskIds Optional ids of the lead tasks to move to the project; `null` when not sent.
 */
@Serializable
data class CrmLeadWin(
    val title: Patch<String> = Patch.Omit,
    @SerialName("task_ids")
    val taskIds: List<String>? = null,
)
