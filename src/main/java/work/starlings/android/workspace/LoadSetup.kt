package work.starlings.android.workspace

import android.content.Context
import work.starlings.android.workspace.home.HomeSetup

// Load the setup state.
internal suspend fun loadSetup(setup: HomeSetup, context: Context) = setup.load(context)
