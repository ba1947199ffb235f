/*
 * Wraps a language code in a value class that kotlinx.serialization encodes as the bare string.
 * The constructor checks nothing, so strings other than the three predefined constants still
 * construct and round-trip unchanged.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * String-backed contract value; the values known to this client are listed in [known].
 */
@JvmInline
@Serializable
public value class WorkspaceDefaultsUpdateLanguagesOfferedItem(public val value: String) {
    /**
     * Returns the raw string, so PT_BR prints as pt-BR.
     */
    override fun toString(): String = value

    public companion object {
        public val EN: WorkspaceDefaultsUpdateLanguagesOfferedItem = WorkspaceDefaultsUpdateLanguagesOfferedItem("en")

        public val PT_BR: WorkspaceDefaultsUpdateLanguagesOfferedItem = WorkspaceDefaultsUpdateLanguagesOfferedItem("pt-BR")

        public val NL: WorkspaceDefaultsUpdateLanguagesOfferedItem = WorkspaceDefaultsUpdateLanguagesOfferedItem("nl")

        public val known: List<WorkspaceDefaultsUpdateLanguagesOfferedItem> =
            listOf(EN, PT_BR, NL)
    }
}
