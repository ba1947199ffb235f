/*
 * Draws the app lock settings section: a toggle that asks for sign-in, the last lock failure if
 * there is one, and a footer. The lock state, biometry and failure are read from AppLock each time
 * the page recomposes. A toggle change finds the host Activity and runs AppLock.setEnabled in a
 * coroutine. A busy flag keeps a second change from starting while one is still running.
 */
package work.starlings.android.workspace.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import kotlinx.coroutines.launch

import work.starlings.android.R
import work.starlings.android.lock.AppLock
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType

/**
 * The lock page: a toggle that requires sign-in, the last lock failure if
 * there is one, and a footer explaining the lock. While a change is in
 * progress the toggle is disabled.
 */
@Composable
fun AppLockPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from AppLock.isEnabled once and survives recomposition; after that it changes only
    // through setEnabled's result.
    var enabled by remember { mutableStateOf(AppLock.isEnabled) }
    // True while a setEnabled call is running; it disables the toggle and makes the change handler
    // ignore taps.
    var busy by remember { mutableStateOf(false) }
    val biometry = AppLock.biometry
    val name = AppLock.title(context, biometry)
    val failure = AppLock.failure

    Column {
        ListSection(stringResource(R.string.lock_title)) {
            ListRow {
                StarlingsToggle(
                    label = stringResource(R.string.lock_require, name),
                    checked = enabled,
                    onCheckedChange = { requested ->
                        val hostActivity = context.findActivity()
                        if (hostActivity != null && !busy && requested != AppLock.isEnabled) {
                            // Set before launching, so a second tap that arrives before the
                            // coroutine starts is already turned away.
                            busy = true
                            scope.launch {
                                // Stores what setEnabled returns, so the toggle shows the state
                                // AppLock reports, which may differ from the requested one.
                                enabled = AppLock.setEnabled(hostActivity, requested)
                                busy = false
                            }
                        }
                    },
                    enabled = !busy && biometry.isAvailable,
                )
                if (failure != null) {
                    // Screen readers hear the lock_error wording with the failure inserted, while
                    // the visible text is the bare failure string.
                    val description = stringResource(R.string.lock_error, failure)
                    Text(
                        failure,
                        style = StarlingsType.footnote,
                        color = Starlings.colors.danger,
                        modifier = Modifier.semantics {
                            contentDescription = description
                        },
                    )
                }
            }
        }
        ListFooter(
            if (biometry.isAvailable) {
                stringResource(R.string.lock_footer, name, 15)
            } else {
                stringResource(R.string.lock_unavailable)
            },
        )
    }
}

/**
 * Follows the baseContext chain until it reaches an Activity, and returns null at a non-wrapper
 * context or the end of the chain.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
