/*
 * Holds a link as a URL with an optional title.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * JSON that omits title decodes with title set to null.
 */
@Serializable
public data class AttentionRequestLinksItem(
    val url: String,
    val title: String? = null,
)
