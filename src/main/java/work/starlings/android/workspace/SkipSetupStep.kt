package work.starlings.android.workspace

import android.content.Context
import work.starlings.android.workspace.home.HomeSetup
import work.starlings.android.workspace.home.SetupStep

// Skip a setup step.
internal suspend fun skipSetupStep(setup: HomeSetup, context: Context, step: SetupStep) =
    setup.skip(context, step)
