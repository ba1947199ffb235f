/*
 * Serializable flags for whether list, read, create, update and delete are allowed.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CoreCapabilities(
    val list: Boolean,
    val read: Boolean,
    val create: Boolean,
    val update: Boolean,
    val delete: Boolean,
)
