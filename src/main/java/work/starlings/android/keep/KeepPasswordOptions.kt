/*
 * Settings read by KeepPasswordGenerator, defaulting to a 20-character password that uses every
 * character class and skips ambiguous ones. The companion holds named presets.
 */
package work.starlings.android.keep

data class KeepPasswordOptions(
    val style: Style = Style.CHARACTERS,
    val length: Int = 20,
    val uppercase: Boolean = true,
    val digits: Boolean = true,
    val symbols: Boolean = true,
    val avoidAmbiguous: Boolean = true,
) {
    enum class Style { CHARACTERS, GROUPS, DIGITS }

    companion object {
        val strong = KeepPasswordOptions()
        val long = KeepPasswordOptions(length = 32)
        val readable = KeepPasswordOptions(style = Style.GROUPS, uppercase = false, symbols = false)
        /**
         * Only style and length matter here, because the DIGITS branch ignores the other flags.
         */
        val pin = KeepPasswordOptions(style = Style.DIGITS, length = 6, uppercase = false, symbols = false, avoidAmbiguous = false)
        val alphanumeric = KeepPasswordOptions(length = 24, symbols = false)
    }
}
