/*
 * Serializable record of one related entry; only id and name are required, the rest have defaults.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CoreRelatedItem(
    val id: String,
    val name: String,
    val href: String = "",
    val subtitle: String? = null,
    val tag: String? = null,
    val navigable: Boolean? = null,
)
