/*
 * Serializable record for a generated background default: a mode tag plus a required generator and
 * tone, all encoded as plain strings.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceBackgroundGeneratedDefault(
    @EncodeDefault
    val mode: WorkspaceBackgroundGeneratedDefaultMode = WorkspaceBackgroundGeneratedDefaultMode.GENERATED,
    val generator: WorkspaceBackgroundGeneratedDefaultGenerator,
    val tone: WorkspaceBackgroundGeneratedDefaultTone,
) : WorkspaceBackgroundDefault
