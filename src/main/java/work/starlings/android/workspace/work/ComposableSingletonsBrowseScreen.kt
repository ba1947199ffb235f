/*
 * Holds one shared composable that adds 24 dp of empty space at the bottom of a lazy list item. It
 * is built once and reused on every read.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$BrowseScreenKt` {
    internal val `lambda$-1082788708`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.padding(bottom = 24.dp)) }
}
