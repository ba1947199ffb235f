/*
 * Wraps a language tag string in an inline serializable value, with a few predefined tags gathered
 * into a list.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Default language of a workspace
 */
@Serializable
@JvmInline
value class WorkspaceClientDefaultsDefaultLanguage(val value: String) {
    companion object {
        val EN = WorkspaceClientDefaultsDefaultLanguage("en")
        val PT_BR = WorkspaceClientDefaultsDefaultLanguage("pt-BR")
        val NL = WorkspaceClientDefaultsDefaultLanguage("nl")
        /**
         * Lists only the three constants above, but the constructor accepts any other tag string
         * too.
         */
        val known = listOf(EN, PT_BR, NL)
    }
}
