/*
 * Merge result payload holding the entity kind, the kept string and the list of merged strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class CoreMergeResponseData(
    val entity: CoreMergeResponseDataEntity,
    val kept: String,
    val merged: List<String>,
)
