/*
 * Serializable holder for one required string value with no default.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CoreBoardContract(
    val field: String,
)
