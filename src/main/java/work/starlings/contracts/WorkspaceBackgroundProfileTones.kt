/*
 * Holds the dark, accent and bright tones, serialized as the profile's nested tones object.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceBackgroundProfileTones(
    val dark: WorkspaceBackgroundProfileTonesDark,
    val accent: WorkspaceBackgroundProfileTonesAccent,
    val bright: WorkspaceBackgroundProfileTonesBright,
)
