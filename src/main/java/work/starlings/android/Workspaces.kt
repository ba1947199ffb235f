package work.starlings.android

/**
 * The process-wide source of the workspace an operation is made against.
 *
 * Until [install] has run, or while the store holds no workspace, the
 * built-in workspace is used.
 */
object Workspaces {
  /**
   * Volatile, so a store installed on one thread is seen by readers on others.
   */
  @Volatile private var store: WorkspaceStore? = null

  fun install(store: WorkspaceStore) {
    this.store = store
  }

  val active: StarlingsWorkspace
    get() = store?.current?.value ?: StarlingsWorkspace.builtIn
}
