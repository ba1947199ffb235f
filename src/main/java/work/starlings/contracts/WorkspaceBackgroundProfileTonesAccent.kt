/*
 * Two required string values, base and modules, as one serializable record.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class WorkspaceBackgroundProfileTonesAccent(
    public val base: String,
    public val modules: String,
)
