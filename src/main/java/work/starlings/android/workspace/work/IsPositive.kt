package work.starlings.android.workspace.work

/** True when the count is above zero. */
internal suspend fun isPositive(count: Int): Boolean = count > 0
