package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Workspace descriptor contract.
 *
 * @property version Descriptor shape version. Required.
 * @property name Human-readable workspace name. Required.
 * @property webOrigin Origin of the workspace web surface. Required.
 * @property apiOrigin Origin of the public API edge. Required.
 * @property publicWebOrigin External invite-link origin. Required.
 * @property aliases Alternative names of the workspace. Optional.
 * @property identity Identity provider configuration. Required.
 * @property suite Suite this workspace presents. Optional.
 * @property defaults Client default hints. Optional.
 * @property services Caller-facing service surfaces. Optional.
 * @property brand Brand metadata of the workspace. Required.
 * @property minClient Minimum client versions permitted to connect to this workspace. Required.
 * @property accentPalette Accent palette. Optional.
 */
@Serializable
data class WorkspaceDescriptor(
    val version: Long,
    val name: String,
    @SerialName("web_origin")
    val webOrigin: String,
    @SerialName("api_origin")
    val apiOrigin: String,
    @SerialName("public_web_origin")
    val publicWebOrigin: String,
    val aliases: List<String>? = null,
    val identity: WorkspaceDescriptorIdentity,
    val suite: WorkspaceDescriptorSuite? = null,
    val defaults: WorkspaceClientDefaults? = null,
    val services: WorkspaceDescriptorServices? = null,
    val brand: WorkspaceDescriptorBrand,
    @SerialName("min_client")
    val minClient: WorkspaceDescriptorMinClient,
    @SerialName("accent_palette")
    val accentPalette: WorkspaceDescriptorAccentPalette? = null
)
