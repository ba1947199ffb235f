/*
 * Wraps the source label in an inline serializable class, so it is encoded as a bare JSON string
 * rather than an object.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class WorkspaceDefaultsAdminResponseSource(val value: String) {
    companion object {

        val SETTINGS = WorkspaceDefaultsAdminResponseSource("settings")
        val DEFAULT = WorkspaceDefaultsAdminResponseSource("default")
        /**
         * The named values, though decoding accepts any string, including ones not listed here.
         */
        val known = listOf(
            SETTINGS,
            DEFAULT,
        )
    }
}
