package work.starlings.android.workspace.work

/** Saves the GitHub login through the store. */
internal suspend fun updateGithubLogin(store: WorkStore, login: String) {
    // The login is passed as given, without trimming or empty checks.
    store.setGithubLogin(login)
}
