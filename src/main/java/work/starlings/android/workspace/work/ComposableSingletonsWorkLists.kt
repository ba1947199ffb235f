/*
 * Holds one argument-free composable lambda that calls WorkMark with the outlined Schedule icon.
 * As an object val, it is created once and shared.
 */
package work.starlings.android.workspace.work

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import work.starlings.android.ui.WorkMark

internal object `ComposableSingletons$WorkListsKt` {
    internal val `lambda$1510242826`: @Composable () -> Unit =
        { WorkMark(Icons.Outlined.Schedule) }
}
