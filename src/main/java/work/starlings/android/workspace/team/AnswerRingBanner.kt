package work.starlings.android.workspace.team

import work.starlings.contracts.RingKind

/** Answers the current ring and opens the own room when the store reports success. */
internal suspend fun answerRingBanner(
    store: TeamStore,
    kind: RingKind,
    onOpenOwnRoom: () -> Unit,
) {
    // The room opens only when answerRing returns true; otherwise the current screen stays.
    if (store.answerRing(kind)) onOpenOwnRoom()
}
