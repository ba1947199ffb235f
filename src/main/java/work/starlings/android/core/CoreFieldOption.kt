/*
 * Serializable field option pairing a value string with its label text.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CoreFieldOption(
    val value: String,
    val label: String,
)
