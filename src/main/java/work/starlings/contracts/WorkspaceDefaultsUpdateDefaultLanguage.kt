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
public value class WorkspaceDefaultsUpdateDefaultLanguage(public val `value`: String) {
    /**
     * Initializers run top to bottom, so known must stay below its three constants, and membership
     * compares exact strings. The strings match those in WorkspaceDefaultsLanguagesOfferedItem,
     * but the two are distinct types, so converting between them goes through value.
     */
    public companion object {
        /**
         * `"en"` — Use the EN value to denote when the EN option is selected.
         */
        public val EN: WorkspaceDefaultsUpdateDefaultLanguage = WorkspaceDefaultsUpdateDefaultLanguage("en")

        /**
         * `"pt-BR"` — Use the PT_BR value to denote when the PT-BR option is selected.
         */
        public val PT_BR: WorkspaceDefaultsUpdateDefaultLanguage = WorkspaceDefaultsUpdateDefaultLanguage("pt-BR")

        /**
         * `"nl"` — Use the NL value to denote when the NL option is selected.
         */
        public val NL: WorkspaceDefaultsUpdateDefaultLanguage = WorkspaceDefaultsUpdateDefaultLanguage("nl")

        /**
         * The known values.
         */
        public val known: List<WorkspaceDefaultsUpdateDefaultLanguage> = listOf(EN,
            PT_BR, NL)
    }
}
