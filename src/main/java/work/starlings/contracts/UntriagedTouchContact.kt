/*
 * Serializable contact record with id, name and email strings; all three are required when
 * decoded.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class UntriagedTouchContact(
    val id: String,
    val name: String,
    val email: String
)
