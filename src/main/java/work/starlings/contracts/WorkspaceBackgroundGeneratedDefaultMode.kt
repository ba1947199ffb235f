/*
 * Wraps the mode tag so it serializes as the bare string, with GENERATED as the only named
 * constant.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class WorkspaceBackgroundGeneratedDefaultMode(val value: String) {
    override fun toString(): String = value
    companion object {
        val GENERATED: WorkspaceBackgroundGeneratedDefaultMode = WorkspaceBackgroundGeneratedDefaultMode("generated")

        /**
         * Contains only GENERATED; any other decoded string still builds an instance.
         */
        val known: List<WorkspaceBackgroundGeneratedDefaultMode> =
            listOf(GENERATED)
    }
}
