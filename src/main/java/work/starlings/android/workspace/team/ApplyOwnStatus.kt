package work.starlings.android.workspace.team

/** Applies the chosen status option. */
internal suspend fun applyOwnStatus(
    store: TeamStore,
    option: PeerStatusOption,
) = store.applyStatus(option)
