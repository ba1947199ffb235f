/*
 * Pairs an email with an AdminPersonRole, serializable through kotlinx.serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class AdminPersonRoleResponse(
    val email: String,
    val role: AdminPersonRole,
)
