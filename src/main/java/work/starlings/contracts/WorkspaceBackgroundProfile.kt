package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three-tone palette plus optional image URL and default for one workspace background.
 */
@Serializable
data class WorkspaceBackgroundProfile(
    val tones: WorkspaceBackgroundProfileTones,
    @SerialName("image_url")
    val imageUrl: String? = null,
    @Serializable(with = WorkspaceBackgroundDefaultSerializer::class)
    val default: WorkspaceBackgroundDefault? = null,
)
