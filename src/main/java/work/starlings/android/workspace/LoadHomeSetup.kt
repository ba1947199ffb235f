/*
 * Loads the home setup with the given context, suspending until load returns.
 */
package work.starlings.android.workspace

import android.content.Context
import work.starlings.android.workspace.home.HomeSetup

private suspend fun loadHomeSetup(setup: HomeSetup, context: Context) {
    setup.load(context)
}
