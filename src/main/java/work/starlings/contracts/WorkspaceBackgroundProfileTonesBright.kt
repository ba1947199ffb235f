/*
 * Pairs base and modules strings in a serializable data class.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails without both keys.
 */
@Serializable
public data class WorkspaceBackgroundProfileTonesBright(
    public val base: String,
    public val modules: String,
)
