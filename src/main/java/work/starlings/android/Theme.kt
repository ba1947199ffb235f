package work.starlings.android

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import work.starlings.android.ui.LocalStarlingsPalette
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType

/**
 * Native dynamic colour is not used: the Starlings palette and type scale drive Material components,
 * and the palette is also provided to the rest of the tree through [LocalStarlingsPalette].
 */
@Composable
fun StarlingsTheme(content: @Composable () -> Unit) {
    // Collected as state so the theme recomposes when the appearance setting changes.
    val dark = DeviceSettings.appearance.collectAsState().value.dark(isSystemInDarkTheme())

    val view = LocalView.current
    // Skipped in edit mode, where the view is rendered for a layout preview and there is no real
    // window to style.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar glyphs follow each change
        // of dark.
        SideEffect {
            // Bar glyphs turn dark on a light theme and light on a dark one.
            val activity = view.context as? Activity ?: return@SideEffect
            // When the view's context is not an Activity itself, or it has no window, the system
            // bars are left as they are.
            val insets = WindowCompat.getInsetsController(activity.window ?: return@SideEffect, view)
            insets.isAppearanceLightStatusBars = !dark
            insets.isAppearanceLightNavigationBars = !dark
        }
    }

    // The base scheme supplies Material defaults for every role not overridden below.
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    val typography =
        Typography(
            displaySmall = StarlingsType.largeTitle,
            headlineMedium = StarlingsType.title,
            headlineSmall = StarlingsType.title2,
            titleLarge = StarlingsType.title3,
            titleMedium = StarlingsType.headline,
            titleSmall = StarlingsType.subheadline,
            bodyLarge = StarlingsType.body,
            bodyMedium = StarlingsType.callout,
            bodySmall = StarlingsType.footnote,
            labelLarge = StarlingsType.headline,
            labelMedium = StarlingsType.caption,
            labelSmall = StarlingsType.caption2,
        )

    // outline and outlineVariant share "border", and surfaceVariant, surfaceContainer and
    // surfaceContainerHigh share "elevated".
    MaterialTheme(
        colorScheme =
            scheme.copy(
                primary = dark.color("accent"),
                onPrimary = dark.color("onAccent"),
                secondary = dark.color("accentMark"),
                onSecondary = dark.color("onAccent"),
                secondaryContainer = dark.color("selected"),
                onSecondaryContainer = dark.color("ink"),
                background = dark.color("canvas"),
                onBackground = dark.color("ink"),
                surface = dark.color("panel"),
                onSurface = dark.color("ink"),
                surfaceVariant = dark.color("elevated"),
                onSurfaceVariant = dark.color("inkMuted"),
                error = dark.color("danger"),
                outline = dark.color("border"),
                outlineVariant = dark.color("border"),
                surfaceContainer = dark.color("elevated"),
                surfaceContainerHigh = dark.color("elevated"),
            ),
        typography = typography,
    ) {
        // The palette uses the same dark flag as the Material colours, so custom and Material
        // components always agree on mode.
        CompositionLocalProvider(LocalStarlingsPalette provides StarlingsPalette.of(dark), content = content)
    }
}

/** Looks up a palette colour by name, for dark when the receiver is true. */
private fun Boolean.color(key: String): Color = StarlingsTokens.color(key, this)
