package work.starlings.android.workspace.team

/** The state of a call this user asked for, shown until it is answered, given up or cancelled. */
sealed interface CallNotice {
    /** Waiting for [name] to join. */
    data class Asking(val name: String) : CallNotice

    /** [name] didn't join in time. */
    data class NoAnswer(val name: String) : CallNotice
}
