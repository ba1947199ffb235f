/*
 * Wraps a single visibility string as one kotlinx.serialization body.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

/**
 * The string is stored unchecked, so values other than DocsShare's LINK, INTERNAL and PUBLIC are
 * also accepted.
 */
@Serializable
data class DocsSetVisibility(
    val visibility: String,
)
