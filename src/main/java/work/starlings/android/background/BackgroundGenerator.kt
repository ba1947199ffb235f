/*
 * Lists the three background generators, each tied to a wire string; from returns null for any
 * string that matches none of them.
 */
package work.starlings.android.background

enum class BackgroundGenerator(val wire: String) {
    PIXEL_FIELD("pixel-field"),
    FLOCK("flock"),
    GRID("grid");

    companion object {
        fun from(wire: String): BackgroundGenerator? = entries.firstOrNull { it.wire == wire }
    }
}
