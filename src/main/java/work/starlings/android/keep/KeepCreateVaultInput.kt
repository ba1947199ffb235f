/*
 * Holds the serializable request for creating a vault: a name, an optional icon, a nullable
 * project id, member entries and a nullable recovery-wrapped key.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the two-word properties to snake_case keys, so renaming them in Kotlin leaves
 * the serialized form unchanged.
 */
@Serializable
data class KeepCreateVaultInput(
    val name: String,
    val icon: String? = null,
    @SerialName("project_id") val projectId: String?,
    val members: List<KeepMemberWrap>,
    /** Vault key wrapped under the vault's recovery code. */
    @SerialName("recovery_wrapped_key") val recoveryWrappedKey: KeepWrappedKey?,
)
