/*
 * Serializable pairing of an item id with its sealed content.
 */
package work.starlings.android.keep

import kotlinx.serialization.Serializable

@Serializable
data class KeepRotateItem(
    val id: String,
    val sealed: KeepSealed,
)
