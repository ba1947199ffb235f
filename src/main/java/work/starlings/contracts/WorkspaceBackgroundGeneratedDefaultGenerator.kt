/*
 * Wraps a generator name so it serializes as the bare string, and offers named constants for the
 * known generators.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class WorkspaceBackgroundGeneratedDefaultGenerator(val value: String) {
    /**
     * Returns the raw name, for example "grid" for GRID, instead of the usual value-class form.
     */
    override fun toString(): String = value
    companion object {
        val PIXEL_FIELD: WorkspaceBackgroundGeneratedDefaultGenerator = WorkspaceBackgroundGeneratedDefaultGenerator("pixel-field")
        val FLOCK: WorkspaceBackgroundGeneratedDefaultGenerator = WorkspaceBackgroundGeneratedDefaultGenerator("flock")
        val GRID: WorkspaceBackgroundGeneratedDefaultGenerator = WorkspaceBackgroundGeneratedDefaultGenerator("grid")

        /**
         * Holds only the three named constants, but the constructor takes any string, so decoded
         * generators can fall outside this list.
         */
        val known: List<WorkspaceBackgroundGeneratedDefaultGenerator> =
            listOf(PIXEL_FIELD, FLOCK, GRID)
    }
}
