/*
 * Holds one related-records section as serializable data naming its target entity.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

/**
 * Only id, label and entity must be present when decoding; every other field has a default.
 */
@Serializable
data class CoreRelatedSection(
    val id: String,
    val label: String,
    val entity: String,
    val icon: String = "",
    val emptyMessage: String = "",
    val presentation: String? = null,
    val allowsUnlink: Boolean? = null,
    val access: CoreAccessState? = null,
    val create: CoreRelatedCreate? = null
)
