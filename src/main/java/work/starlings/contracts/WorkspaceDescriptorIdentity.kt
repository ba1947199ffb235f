/*
 * Identity settings of a workspace descriptor: domains must be given, while the provider and the
 * sign_in_hint field have defaults.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in allows EncodeDefault, which writes the provider into output even when it keeps its
 * GOOGLE default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WorkspaceDescriptorIdentity(
    @EncodeDefault val provider: WorkspaceDescriptorIdentityProvider = WorkspaceDescriptorIdentityProvider.GOOGLE,
    val domains: List<String>,
    @SerialName("sign_in_hint") val signInHint: String? = null,
)
