/*
 * Holds the colour palette as role names mapped to a dark and a light ARGB value. It resolves a
 * role to a Compose Color for the active theme.
 */
package work.starlings.android

import androidx.compose.ui.graphics.Color

/** Farebné roly ako páry ARGB hodnôt (tmavá, svetlá). */
object StarlingsTokens {
    /**
     * Alpha is the top byte, so the border and hover roles are translucent overlays and the rest
     * are opaque. Several roles use the same value in both themes.
     */
    val roles: Map<String, Pair<Long, Long>> = mapOf(
        "canvas" to (0xFF202128L to 0xFFEFEFEFL),
        "panel" to (0xFF292A32L to 0xFFF6F6F6L),
        "elevated" to (0xFF343640L to 0xFFFFFFFFL),
        "field" to (0xFF1A1B21L to 0xFFE4E4E4L),

        "ink" to (0xFFFAFAFAL to 0xFF1A1A1AL),
        "inkMuted" to (0xFFA3A3A3L to 0xFF5C5C5CL),

        "border" to (0x1ADEE2FFL to 0x24000000L),
        "borderHover" to (0x33DEE2FFL to 0x42000000L),
        "hoverLift" to (0x0FDEE2FFL to 0x0F000000L),

        "selected" to (0xFF3F414DL to 0xFFDCDCDCL),

        "accent" to (0xFFD6F249L to 0xFFAACC00L),
        "accentHover" to (0xFFE0F76FL to 0xFFBFE000L),
        "accentDown" to (0xFFAACC00L to 0xFF91AD00L),
        "accentMark" to (0xFFD6F249L to 0xFFAACC00L),
        "onAccent" to (0xFF1A1A1AL to 0xFF1A1A1AL),

        "danger" to (0xFFFF6361L to 0xFFFF6361L),

        "presenceBusy" to (0xFF9CBF2EL to 0xFF9CBF2EL),
        "presenceInMeeting" to (0xFF667C4AL to 0xFF667C4AL),
    )

    fun color(role: String, dark: Boolean): Color {
        // getValue throws NoSuchElementException for an unknown role name rather than returning a
        // default.
        val pair = roles.getValue(role)
        return Color(if (dark) pair.first else pair.second)
    }
}
