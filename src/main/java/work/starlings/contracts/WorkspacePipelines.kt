package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The workspace's pipelines plus the kind names and whether this client
 * may edit them.
 */
@Serializable
data class WorkspacePipelines(
    val pipelines: List<Pipeline>,
    @SerialName("kind_names") val kindNames: KindNames,
    val editable: Boolean,
)
