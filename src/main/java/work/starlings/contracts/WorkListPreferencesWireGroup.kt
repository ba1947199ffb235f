/*
 * Wraps a work-list grouping choice around its wire string; any string is accepted, not only the
 * named constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class WorkListPreferencesWireGroup(val value: String) {
    /**
     * Prints the raw wire string, not the wrapper form.
     */
    override fun toString(): String = value

    companion object {
        val NONE = WorkListPreferencesWireGroup("none")
        val RELATIONSHIP = WorkListPreferencesWireGroup("relationship")
        val known = listOf(
            NONE,
            RELATIONSHIP,
        )
    }
}
