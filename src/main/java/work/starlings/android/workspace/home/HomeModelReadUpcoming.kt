/*
 * Suspending extension that passes the context straight through to loadUpcoming.
 */
package work.starlings.android.workspace.home

import android.content.Context

internal suspend fun HomeModel.readUpcoming(context: Context) = loadUpcoming(context)
