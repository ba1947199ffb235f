/*
 * Holds one composable lambda for lazy list items that places a Spacer with 24 dp bottom padding,
 * giving 24 dp of empty space wherever it is used as an item.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$SubjectScreenKt` {
    internal val `lambda$-1569947042`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.padding(bottom = 24.dp)) }
}
