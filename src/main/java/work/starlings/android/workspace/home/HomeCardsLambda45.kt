/*
 * Holds six captured values and, when invoked with a column scope, a Composer and a change mask,
 * passes all nine in one call and returns that call's result unchanged.
 */
package work.starlings.android.workspace.home

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import work.starlings.android.ui.StarlingsPalette

/** Column content of a home card; forwards its captured state to the card body. */
class HomeCardsLambda45(
    private val items: List<*>,
    private val index: Int,
    private val palette: StarlingsPalette,
    private val context: Context,
    private val time: Long,
    private val callback: Function1<*, *>,
) : Function3<ColumnScope, Composer, Int, Any?> {
    /**
     * The captured values come first in declaration order, followed by scope, composer and
     * changed.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Any? =
        `$r8$lambda$bCVULHaKXf2LNLpQgo5xb5tCD9o`(items, index, palette, context, time, callback, scope, composer, changed)
}
