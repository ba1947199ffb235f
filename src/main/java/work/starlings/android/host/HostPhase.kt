package work.starlings.android.host

/** Lifecycle of the host's own room. */
enum class HostPhase {
    IDLE,

    STARTING,

    HOSTING,

    ENDING,

    ENDED,

    /**
     * FAILED is kept apart from ENDED, so a failure differs from a normal end.
     */
    FAILED,
}
