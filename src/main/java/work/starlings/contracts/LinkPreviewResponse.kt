/*
 * Wraps a link's preview in the single-field object the response decodes into.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class LinkPreviewResponse(
    val preview: LinkPreview,
)
