package work.starlings.android.workspace.settings

import java.util.Locale

import work.starlings.contracts.InterfaceLanguage

/**
 * Pure shaping of the interface-language choice: the drawn languages, the tag each one maps to,
 * and the applied-locale → preference decision, kept pure so it is testable without a render.
 */
object LanguageChoice {
    /** The offered languages in policy order. */
    val drawn: List<InterfaceLanguage> = listOf(InterfaceLanguage.EN, InterfaceLanguage.PT_BR)

    /** The choices offered, with null for following the system first. */
    val offered: List<InterfaceLanguage?> = listOf(null) + drawn

    /** One shipped language: its preference and its name in its own language. */
    class Shipped(val tag: InterfaceLanguage) {
        val localizedName: String get() = Locale.forLanguageTag(tag.value).let { it.getDisplayName(it) }
    }

    /** The shipped languages, in policy order. */
    val shipped: List<Shipped> = drawn.map(::Shipped)

    /** The tag a preference resolves to, or an empty string for "follow the system". */
    fun tag(language: InterfaceLanguage?): String = language?.value ?: ""

    /** The language the best (first) of the system's tags resolves to, or null. */
    fun fromTags(tags: String): InterfaceLanguage? {
        val best = tags.split(',').firstOrNull()?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return when {
            best.isEmpty() -> null
            best == "" || best.startsWith("") -> InterfaceLanguage.PT_BR
            best == "" || best.startsWith("") -> InterfaceLanguage.EN
            else -> null
        }
    }
}
