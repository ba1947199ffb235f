package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A JSON string wrapped in a JVM-inline value class. Known wire values are exposed as
 * companion constants and in `known`; values this revision does not recognize are
 * preserved unchanged and round-trip on re-encode.
 */
@Serializable
@JvmInline
public value class DocsAnnotationAuthorKind(
    public val `value`: String,
) {
    public companion object {
        public val STAFF: DocsAnnotationAuthorKind = DocsAnnotationAuthorKind("staff")

        public val GUEST: DocsAnnotationAuthorKind = DocsAnnotationAuthorKind("guest")

        public val AGENT: DocsAnnotationAuthorKind = DocsAnnotationAuthorKind("agent")

        /**
         * This lists only the constants above. A value absent from it is still a valid instance
         * and must not be rejected, since it re-encodes unchanged.
         */
        public val known: List<DocsAnnotationAuthorKind> = listOf(STAFF, GUEST, AGENT)
    }
}
