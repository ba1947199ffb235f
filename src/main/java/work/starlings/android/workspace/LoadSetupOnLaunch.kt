package work.starlings.android.workspace

import android.content.Context
import work.starlings.android.workspace.home.HomeSetup

// Load the setup state on launch.
internal suspend fun loadSetupOnLaunch(setup: HomeSetup, context: Context) = setup.load(context)
