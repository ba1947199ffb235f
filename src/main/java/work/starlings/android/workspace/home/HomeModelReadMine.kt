/*
 * Runs loadMine, then asks WidgetRefresh to update widgets after it returns.
 */
package work.starlings.android.workspace.home

import android.content.Context

import work.starlings.android.widgets.WidgetRefresh

internal suspend fun HomeModel.readMine(context: Context) {
    loadMine()
    WidgetRefresh.now(context.applicationContext)
}
