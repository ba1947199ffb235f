package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The interface-language preference as a language-tag string value; `known` lists the
 * languages the product ships.
 */
@JvmInline
@Serializable
public value class InterfaceLanguage(public val value: String) {
    /**
     * Prints the bare tag, such as "pt-BR", instead of the default wrapper form.
     */
    override fun toString(): String = value

    public companion object {
        public val EN: InterfaceLanguage = InterfaceLanguage("en")
        public val PT_BR: InterfaceLanguage = InterfaceLanguage("pt-BR")
        public val NL: InterfaceLanguage = InterfaceLanguage("nl")

        /**
         * Other tags still construct but are absent from this list.
         */
        public val known: List<InterfaceLanguage> = listOf(EN, PT_BR, NL)
    }
}
