/*
 * Lists the three background tones with their wire strings; from maps a string back and returns
 * null when none matches.
 */
package work.starlings.android.background

enum class BackgroundTone(val wire: String) {
    DARK("dark"),
    ACCENT("accent"),
    BRIGHT("bright");

    companion object {
        fun from(wire: String): BackgroundTone? = entries.firstOrNull { it.wire == wire }
    }
}
