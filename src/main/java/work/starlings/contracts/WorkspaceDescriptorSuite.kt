/*
 * Wraps a suite string in a serializable inline value class that is encoded as the bare string;
 * any string is accepted, and the companion declares three suites.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Known suite identifiers for workspace descriptors.
 */
@JvmInline
@Serializable
value class WorkspaceDescriptorSuite(val value: String) {
    public companion object {
        public val GOOGLE: WorkspaceDescriptorSuite = WorkspaceDescriptorSuite("google")

        public val MICROSOFT: WorkspaceDescriptorSuite = WorkspaceDescriptorSuite("microsoft")

        /**
         * "other" is an ordinary value, not a fallback: an unmatched string stays as given.
         */
        public val OTHER: WorkspaceDescriptorSuite = WorkspaceDescriptorSuite("other")

        /** All predeclared workspace descriptor suite values. */
        public val known: List<WorkspaceDescriptorSuite> = listOf(
            GOOGLE,
            MICROSOFT,
            OTHER,
        )
    }
}
