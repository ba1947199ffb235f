package work.starlings.android.workspace.settings

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.Color
import work.starlings.android.R
import work.starlings.android.StarlingsTokens

/**
 * One selectable launcher icon. Each entry maps to an `<activity-alias>` in the manifest.
 *
 * Switching enables the chosen alias before disabling the others.
 */
enum class AppIconChoice(
    val raw: String,
    // Appended to the package to address the enabled-state setting; must match `android:name` in the manifest.
    val alias: String,
    val title: Int,
    val detail: Int,
) {
    ACCENT_BACKGROUND_BLACK_MARK("accent-background-black-mark", ".IconLime", R.string.app_icon_lime_black, R.string.app_icon_lime_black_detail),
    BLACK_BACKGROUND_ACCENT_MARK("black-background-accent-mark", ".IconGraphiteLime", R.string.app_icon_black_lime, R.string.app_icon_black_lime_detail),
    BLACK_BACKGROUND_WHITE_MARK("black-background-white-mark", ".IconGraphiteWhite", R.string.app_icon_black_white, R.string.app_icon_black_white_detail);

    // Resolved through the dark palette regardless of the current theme.
    val background: Color
        get() = when (this) {
            ACCENT_BACKGROUND_BLACK_MARK -> StarlingsTokens.color("accent", true)
            BLACK_BACKGROUND_ACCENT_MARK, BLACK_BACKGROUND_WHITE_MARK -> StarlingsTokens.color("canvas", true)
        }

    val mark: Color
        get() = when (this) {
            ACCENT_BACKGROUND_BLACK_MARK -> Color.Black
            BLACK_BACKGROUND_ACCENT_MARK -> StarlingsTokens.color("accent", true)
            BLACK_BACKGROUND_WHITE_MARK -> Color.White
        }

    /**
     * The launcher alias component this face is enabled through.
     */
    fun component(context: Context) = ComponentName(context.packageName, context.packageName + alias)

    companion object {
        /** The face reported when no alias is explicitly enabled. */
        val DEFAULT = ACCENT_BACKGROUND_BLACK_MARK

        /**
         * The currently enabled face: the first one explicitly enabled, otherwise the default if its state is unset, otherwise the default anyway.
         */
        fun current(enabled: (AppIconChoice) -> Boolean?): AppIconChoice = values().firstOrNull { enabled(it) == true }
            ?: values().firstOrNull { enabled(it) == null && it == DEFAULT }
            ?: DEFAULT

        // As with the lambda overload, when several aliases are enabled the first in declaration
        // order wins.
        fun current(context: Context): AppIconChoice {
            val manager = context.packageManager
            // An alias never changed at runtime reports COMPONENT_ENABLED_STATE_DEFAULT, which
            // maps to null, meaning the manifest setting applies.
            return current { choice ->
                when (manager.getComponentEnabledSetting(choice.component(context))) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
                    else -> null
                }
            }
        }

        fun set(context: Context, choice: AppIconChoice) {
            val manager = context.packageManager
            // Enabling the chosen alias first means no moment has every alias disabled at once.
            manager.setComponentEnabledSetting(
                choice.component(context),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            // Choosing the face already in use re-applies the same states. Every other alias is
            // explicitly disabled, so current() then finds exactly one enabled entry.
            for (other in values()) {
                if (other == choice) continue
                manager.setComponentEnabledSetting(
                    other.component(context),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
        }
    }
}
