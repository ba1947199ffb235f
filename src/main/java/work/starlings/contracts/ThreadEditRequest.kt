/*
 * Serializable body with one text field, encoded under the key "text".
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadEditRequest(val text: String)
