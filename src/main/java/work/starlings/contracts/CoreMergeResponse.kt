/*
 * Serializable envelope that nests the merge result under one data property.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class CoreMergeResponse(val data: CoreMergeResponseData)
