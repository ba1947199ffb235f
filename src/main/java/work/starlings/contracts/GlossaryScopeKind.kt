package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Kind of a glossary scope, serialized as its plain string value. */
@JvmInline
@Serializable
public value class GlossaryScopeKind(public val value: String) {
    public companion object {
        public val WORKSPACE: GlossaryScopeKind = GlossaryScopeKind("workspace")
        public val SUBJECT: GlossaryScopeKind = GlossaryScopeKind("subject")

        /**
         * Any string decodes as a kind. This list names only the expected values, and other
         * strings still keep their value.
         */
        public val known: List<GlossaryScopeKind> = listOf(
            WORKSPACE,
            SUBJECT,
        )
    }
}
