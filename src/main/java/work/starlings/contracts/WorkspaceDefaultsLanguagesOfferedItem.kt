package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * An open, string-backed enum-like value. The known values are `EN`, `PT_BR`, and `NL`;
 * [value] carries the **wire string** directly (for example `"en"`, `"pt-BR"`), so a wire value
 * outside [known] is kept as-is instead of being rejected the way a plain enum's `valueOf` would.
 */
@JvmInline
@Serializable
public value class WorkspaceDefaultsLanguagesOfferedItem(public val `value`: String) {
    /**
     * Property initializers run top to bottom, so known must stay below the three constants it
     * lists. Checking membership in known compares the exact wire string, so "EN" or "pt-br"
     * counts as unknown.
     */
    public companion object {
        /**
         * `"en"` — Use the EN value to denote when the EN option is selected.
         */
        public val EN: WorkspaceDefaultsLanguagesOfferedItem = WorkspaceDefaultsLanguagesOfferedItem("en")

        /**
         * `"pt-BR"` — Use the PT_BR value to denote when the PT-BR option is selected.
         */
        public val PT_BR: WorkspaceDefaultsLanguagesOfferedItem = WorkspaceDefaultsLanguagesOfferedItem("pt-BR")

        /**
         * `"nl"` — Use the NL value to denote when the NL option is selected.
         */
        public val NL: WorkspaceDefaultsLanguagesOfferedItem = WorkspaceDefaultsLanguagesOfferedItem("nl")

        /**
         * The known values.
         */
        public val known: List<WorkspaceDefaultsLanguagesOfferedItem> = listOf(EN,
            PT_BR, NL)
    }
}
