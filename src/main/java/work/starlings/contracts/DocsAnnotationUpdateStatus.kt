/*
 * Wraps the status that DocsAnnotationUpdate can set, serialized as the bare string, as a type
 * separate from DocsAnnotationStatus.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Status that can be set through [DocsAnnotationUpdate].
 *  - `open`
 *  - `resolved`
 */
@Serializable
@JvmInline
value class DocsAnnotationUpdateStatus(val value: String) {
    companion object {
        val OPEN = DocsAnnotationUpdateStatus("open")
        val RESOLVED = DocsAnnotationUpdateStatus("resolved")

        /**
         * Lists just OPEN and RESOLVED, with nothing checked against it here.
         */
        val known: List<DocsAnnotationUpdateStatus> = listOf(
            OPEN,
            RESOLVED,
        )
    }
}
