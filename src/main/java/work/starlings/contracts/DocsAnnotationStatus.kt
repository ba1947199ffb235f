/*
 * Wraps an annotation status string; any string is accepted, and OPEN and RESOLVED are predefined.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Annotation status.
 *
 *  - `open`
 *  - `resolved`
 */
@Serializable
@JvmInline
value class DocsAnnotationStatus(val value: String) {
    companion object {
        val OPEN = DocsAnnotationStatus("open")
        val RESOLVED = DocsAnnotationStatus("resolved")

        /**
         * Holds only the two predefined statuses, so values outside it still construct without
         * error.
         */
        val known: List<DocsAnnotationStatus> = listOf(
            OPEN,
            RESOLVED,
        )
    }
}
