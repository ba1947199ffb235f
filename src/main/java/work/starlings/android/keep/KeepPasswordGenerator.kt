/*
 * Generates passwords from KeepPasswordOptions in three styles, and every style draws its
 * characters through pick. DIGITS uses only the length. GROUPS joins blocks of four. CHARACTERS
 * redraws whole candidates until satisfies finds each enabled character class.
 */
package work.starlings.android.keep

import kotlin.math.max

object KeepPasswordGenerator {

    private const val LOWER = "abcdefghijklmnopqrstuvwxyz"
    private const val UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val DIGIT_CHARS = "0123456789"
    private const val SYMBOL_CHARS = "!#\$%&*+-=?@^_~"

    private val ambiguous = setOf('0', 'O', 'o', '1', 'l', 'I', '|')

    fun generate(options: KeepPasswordOptions): String = when (options.style) {
        KeepPasswordOptions.Style.DIGITS ->
            pick(DIGIT_CHARS.toList(), max(4, options.length)).joinToString("")

        KeepPasswordOptions.Style.GROUPS -> {
            val alphabet = alphabet(options)
            (0 until max(2, options.length / 4)).joinToString("-") {
                pick(alphabet, 4).joinToString("")
            }
        }

        KeepPasswordOptions.Style.CHARACTERS -> {
            val alphabet = alphabet(options)
            var candidate: List<Char>
            do {
                // At least eight characters; the whole candidate is redrawn when any required
                // class is missing.
                candidate = pick(alphabet, max(8, options.length))
            } while (!candidate.satisfies(options))
            candidate.joinToString("")
        }
    }

    private fun alphabet(options: KeepPasswordOptions): List<Char> {
        // Lowercase letters are always included, so the alphabet is never empty before filtering.
        var text = if (options.uppercase) LOWER + UPPER else LOWER
        if (options.digits) text += DIGIT_CHARS
        if (options.symbols) text += SYMBOL_CHARS
        return text.toList().let { chars ->
            if (options.avoidAmbiguous) chars.filter { it !in ambiguous } else chars
        }
    }

    private fun List<Char>.satisfies(options: KeepPasswordOptions): Boolean {
        if (options.uppercase && none { it.isUpperCase() }) return false
        if (options.digits && none { it.isDigit() }) return false
        if (options.symbols && none { it in SYMBOL_CHARS }) return false
        return true
    }

    // Rejection sampling removes modulo bias.
    internal fun pick(alphabet: List<Char>, count: Int): List<Char> {
        require(alphabet.isNotEmpty() && alphabet.size <= 256)
        // With 31 characters, 256 % 31 is 8, so limit is 248; bytes 248 to 255 are discarded and
        // each character keeps exactly 8 byte values.
        val limit = 256 - (256 % alphabet.size)
        val picks = ArrayList<Char>(count)
        while (picks.size < count) {
            // Twice the needed number of bytes per round covers rejections, and the outer loop
            // draws again until count is reached.
            val bytes = KeepCrypto.randomBytes(count * 2)
            for (byte in bytes) {
                val value = byte.toInt() and 0xff
                if (value < limit) {
                    picks += alphabet[value % alphabet.size]
                    if (picks.size == count) break
                }
            }
        }
        return picks
    }
}
