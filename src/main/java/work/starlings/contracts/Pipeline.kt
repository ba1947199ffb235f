/*
 * Serializable pipeline record whose isDefault flag uses the JSON key is_default and whose stages
 * keep list order.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Pipeline(
    val id: String,
    val kind: PipelineKind,
    val label: String,
    @SerialName("is_default") val isDefault: Boolean,
    val stages: List<PipelineStage>,
)
