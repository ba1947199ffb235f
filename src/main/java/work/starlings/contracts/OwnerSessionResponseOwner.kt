/*
 * Owner details for a session; picture may be missing from the JSON and then defaults to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class OwnerSessionResponseOwner(
    val sub: String,
    val email: String,
    val name: String,
    val picture: String? = null,
)
