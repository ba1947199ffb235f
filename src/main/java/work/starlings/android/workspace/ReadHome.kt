package work.starlings.android.workspace

import android.content.Context
import work.starlings.android.workspace.home.HomeModel

// Read the home model's data.
internal suspend fun readHome(model: HomeModel, context: Context) = model.read(context)
