/*
 * Serializable task template whose snake_case JSON keys map to a title, responsible party and due
 * offset.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StageTaskTemplate(
    val title: String,
    @SerialName("responsible_party") val responsibleParty: StageTaskTemplateResponsibleParty,
    @SerialName("due_in_days") val dueInDays: Long? = null,
)
