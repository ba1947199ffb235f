package work.starlings.android.workspace

import work.starlings.android.workspace.home.HomeModel

// Change the number of following rows.
internal suspend fun setFollowingRows(model: HomeModel, count: Int) = model.setFollowingRows(count)
