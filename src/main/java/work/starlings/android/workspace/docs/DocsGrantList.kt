/*
 * Serializable wrapper that carries a list of document grants as one value.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

@Serializable data class DocsGrantList(val grants: List<DocsGrant>)
