/*
 * Holds an owner's tokens and identity; refreshToken may be null.
 */
package work.starlings.android

import kotlinx.serialization.Serializable

@Serializable
data class OwnerCredentials(
    val accessToken: String,
    val refreshToken: String?,
    val sub: String,
    val email: String,
    val name: String,
)
