package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Accent palette with a dark and a light variant.
 */
@Serializable
public data class WorkspaceDescriptorAccentPalette(
    public val dark: WorkspaceDescriptorAccentPaletteDark,
    public val light: WorkspaceDescriptorAccentPaletteLight,
)
