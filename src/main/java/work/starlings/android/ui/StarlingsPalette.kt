package work.starlings.android.ui

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import work.starlings.android.StarlingsTokens

/** The colour roles the kit draws with, resolved from [StarlingsTokens] for one mode. */
@Immutable
data class StarlingsPalette(
    val dark: Boolean,
    val canvas: Color,
    val panel: Color,
    val elevated: Color,
    val field: Color,
    val border: Color,
    val selected: Color,
    /** Body text. */
    val primary: Color,
    /** Quieter text: captions, hints, secondary lines. */
    val secondary: Color,
    val accent: Color,
    val accentPressed: Color,
    val accentMark: Color,
    /** Text and glyphs drawn on [accent]. */
    val accentInk: Color,
    val danger: Color,
) {
    companion object {
        fun of(dark: Boolean): StarlingsPalette {
            fun role(name: String) = StarlingsTokens.color(name, dark)
            return StarlingsPalette(
                dark = dark,
                canvas = role("canvas"),
                panel = role("panel"),
                elevated = role("elevated"),
                field = role("field"),
                border = role("border"),
                selected = role("selected"),
                primary = role("ink"),
                secondary = role("inkMuted"),
                accent = role("accent"),
                accentPressed = role("accentDown"),
                accentMark = role("accentMark"),
                accentInk = role("onAccent"),
                danger = role("danger"),
            )
        }
    }
}

/** The palette [work.starlings.android.StarlingsTheme] provides; light until a theme says otherwise. */
val LocalStarlingsPalette = staticCompositionLocalOf { StarlingsPalette.of(false) }
