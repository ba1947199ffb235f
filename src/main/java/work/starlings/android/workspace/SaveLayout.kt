package work.starlings.android.workspace

import work.starlings.android.HomeModuleSetting
import work.starlings.android.workspace.home.HomeModel

// Persist an edited layout.
internal suspend fun saveLayout(model: HomeModel, next: List<HomeModuleSetting>) = model.saveLayout(next)
