package work.starlings.android.workspace.team

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The session's team store, handed down by the workspace shell; null outside a shell. */
val LocalTeamStore: ProvidableCompositionLocal<TeamStore?> = staticCompositionLocalOf { null }
