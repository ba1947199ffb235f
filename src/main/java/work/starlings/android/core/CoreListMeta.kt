/*
 * Holds paging metadata where count must be present, while an absent limit or offset decodes as 0.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
internal data class CoreListMeta(
    val count: Int,
    val limit: Int = 0,
    val offset: Int = 0,
)
