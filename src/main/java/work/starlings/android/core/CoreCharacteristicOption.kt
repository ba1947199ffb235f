/*
 * Serializable pair of an option's id and its display name.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CoreCharacteristicOption(
    val id: String,
    val name: String,
)
