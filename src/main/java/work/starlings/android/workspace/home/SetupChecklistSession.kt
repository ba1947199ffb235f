package work.starlings.android.workspace.home

/**
 * Whether the owner hid the checklist this session. Held only in process memory, so it
 * resets on a cold launch.
 */
object SetupChecklistSession {
  /**
   * One flag for the whole process, not keyed by workspace or owner.
   */
  var hidden: Boolean = false
}
