package work.starlings.android.ui

import androidx.compose.runtime.Composable

/** 取目前 composition 的 Starlings palette */
object Starlings {
    /**
     * Reads a composition local, so it is only callable during composition and returns the nearest
     * provided palette.
     */
    val colors: StarlingsPalette
        @Composable get() = LocalStarlingsPalette.current
}
