/*
 * Serializable inline wrapper around a create-kind string; its toString returns the bare wrapped
 * value.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CrmProjectCreateKind(val value: String) {
    override fun toString(): String = value

    companion object {
        val PROJECT = CrmProjectCreateKind("project")

        /**
         * Lists PROJECT as its one entry.
         */
        val known: List<CrmProjectCreateKind> = listOf(PROJECT)
    }
}
