/*
 * Immutable serializable pair of base and modules strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Equality and copy compare and carry both string fields.
 */
@Serializable
public data class WorkspaceBackgroundProfileTonesDark(
    public val base: String,
    public val modules: String,
)
