package work.starlings.android.host

/**
 * What [KnockNotifier] should do with the shade, as a pure decision.
 */
internal class KnockNoticeGate {
    private var posted = false
    private var seen = 0

    /**
     * One lobby event, one room.
     *
     * Posts when a new knock has arrived while we host in the background with
     * guests waiting; otherwise withdraws a notice it posted earlier, or keeps
     * the shade as it is.
     */
    fun step(host: HostState, lobby: LobbyWatch.State, foreground: Boolean): Action {
        // A knock counts only when the count has risen since the last event, so a repeated event
        // with the same count never posts again.
        val knock = lobby.knockCount > seen
        // This updates even when nothing posts, so a knock seen in the foreground is not announced
        // later when the app goes to the background.
        seen = lobby.knockCount
        val next =
            if (
                host.phase != HostPhase.HOSTING ||
                !host.holdsHost ||
                foreground ||
                lobby.waiting.isEmpty()
            ) {
                // Withdraw only a notice this gate posted, so idle events never cancel anything.
                if (posted) Action.Withdraw else Action.Keep
            } else if (knock && lobby.announced != null) {
                Action.Post(lobby.announced.name, lobby.waiting.size)
            } else {
                Action.Keep
            }
        when (next) {
            is Action.Post -> posted = true
            Action.Withdraw -> posted = false
            Action.Keep -> {}
        }
        return next
    }

    /** Withdraws a posted notice, and forgets the knock count so the next
     *  room's first knocks count from zero. */
    fun reset(): Action {
        seen = 0
        if (!posted) return Action.Keep
        posted = false
        return Action.Withdraw
    }

    sealed interface Action {
        data class Post(val name: String, val waiting: Int) : Action

        data object Withdraw : Action

        data object Keep : Action
    }
}
