/*
 * Serializable access record where only the read flag is required; the write flag defaults to null
 * and missing scopes to empty.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CoreAccessState(
    val canRead: Boolean,
    val canWrite: Boolean? = null,
    val missingScopes: List<String> = emptyList()
)
