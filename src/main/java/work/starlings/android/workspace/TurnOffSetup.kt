package work.starlings.android.workspace

import android.content.Context
import work.starlings.android.workspace.home.HomeSetup

// Turn the setup off.
internal suspend fun turnOffSetup(setup: HomeSetup, context: Context) = setup.turnOff(context)
