/*
 * Wraps a language tag in an inline serializable value, encoded as the plain string, with named
 * constants for three tags.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class WorkspaceDefaultsDefaultLanguage(val value: String) {
    companion object {

        val EN = WorkspaceDefaultsDefaultLanguage("en")
        val PT_BR = WorkspaceDefaultsDefaultLanguage("pt-BR")
        val NL = WorkspaceDefaultsDefaultLanguage("nl")
        /**
         * The named tags; since the constructor has no check, decoded strings outside this list
         * still load.
         */
        val known = listOf(
            EN,
            PT_BR,
            NL,
        )
    }
}
