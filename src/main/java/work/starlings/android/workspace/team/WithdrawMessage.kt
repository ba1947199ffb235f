package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadMessageWire

/**
 * Withdraw [message] from the thread.
 */
suspend fun withdrawMessage(
    store: ThreadStore,
    message: ThreadMessageWire,
) {
    // Failures are not caught here; exceptions reach the caller.
    store.withdraw(message)
}
