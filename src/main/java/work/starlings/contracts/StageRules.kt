/*
 * Holds a stage's checklist, task templates and required fields, the last under the serialized key
 * required_fields.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StageRules(
    val checklist: List<StageChecklistItem>,
    val tasks: List<StageTaskTemplate>,
    @SerialName("required_fields")
    val requiredFields: List<StageRulesRequiredFieldsItem>,
)
