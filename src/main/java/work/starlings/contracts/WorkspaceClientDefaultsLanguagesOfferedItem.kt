/*
 * Wraps a language tag as a value type that serializes as the bare string, with named constants
 * gathered in `known`.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class WorkspaceClientDefaultsLanguagesOfferedItem(public val value: String) {
    public companion object {
        public val EN: WorkspaceClientDefaultsLanguagesOfferedItem = WorkspaceClientDefaultsLanguagesOfferedItem("en")

        public val PT_BR: WorkspaceClientDefaultsLanguagesOfferedItem = WorkspaceClientDefaultsLanguagesOfferedItem("pt-BR")

        public val NL: WorkspaceClientDefaultsLanguagesOfferedItem = WorkspaceClientDefaultsLanguagesOfferedItem("nl")

        /**
         * The constructor accepts any string, so decoded tags may be missing from this list.
         */
        public val known: List<WorkspaceClientDefaultsLanguagesOfferedItem> = listOf(EN, PT_BR, NL)
    }
}
