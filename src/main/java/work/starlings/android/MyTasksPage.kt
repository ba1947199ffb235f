package work.starlings.android

/**
 * The shared "mine" view of tasks. The origin is a fixed default.
 */
object MyTasksPage {
    const val ID = "myTasks"
    const val TITLE = "My tasks"
    val origin = MineOriginFilter.TASK
}
