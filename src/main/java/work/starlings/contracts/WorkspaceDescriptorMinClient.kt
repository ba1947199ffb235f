package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Minimum mobile-client version the fork requires, per platform.
 *
 * Each slot is optional. An absent slot means "no minimum for this platform".
 */
@Serializable
data class WorkspaceDescriptorMinClient(
    /** macOS minimum app version (e.g. `"0.5.6"`). */
    val macos: String? = null,
    /** iOS minimum app version (e.g. `"0.5.6"`). */
    val ios: String? = null,
    /** Android minimum app version (e.g. `"0.5.6"`). */
    val android: String? = null,
)
