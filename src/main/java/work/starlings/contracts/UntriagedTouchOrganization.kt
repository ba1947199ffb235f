/*
 * Serializable organization record with id and name strings, both non-null and required when
 * decoded.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class UntriagedTouchOrganization(
    val id: String,
    val name: String
)
