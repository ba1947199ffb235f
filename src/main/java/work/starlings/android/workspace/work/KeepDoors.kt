package work.starlings.android.workspace.work

/**
 * The two navigation callbacks a kept surface offers.
 */
class KeepDoors(
    val open: () -> Unit,
    val openProject: (String, String) -> Unit,
)
