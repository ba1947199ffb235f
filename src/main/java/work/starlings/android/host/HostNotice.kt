package work.starlings.android.host

/** One-off notices raised while hosting. */
sealed interface HostNotice {
    /**
     * Data objects compare equal to themselves and print their own name, so these notices need no
     * fields.
     */
    data object TakeFailed : HostNotice

    data object FilingFailed : HostNotice

    data object AwaitingHandOver : HostNotice

    data object HandOverFailed : HostNotice

    data object MoveFailed : HostNotice

    /** [name] is the guest's name. */
    data class NotTaken(val name: String) : HostNotice

    /** [name] is the guest's name. */
    data class Asked(val name: String) : HostNotice
}
