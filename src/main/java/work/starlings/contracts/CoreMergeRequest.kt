/*
 * Serializable request body holding a list of string ids under the key ids.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CoreMergeRequest(val ids: List<String>)
