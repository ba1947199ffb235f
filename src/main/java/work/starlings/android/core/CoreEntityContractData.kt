/*
 * Serializable contract payload for one space; grantedScopes defaults to null when absent.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CoreEntityContractData(
    val space: String,
    val schemaVersion: Int,
    val entities: List<CoreEntityContract>,
    val grantedScopes: List<String>? = null,
)
