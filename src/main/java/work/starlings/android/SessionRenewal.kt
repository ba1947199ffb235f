package work.starlings.android

/** How a silent owner-session renewal went. */
enum class SessionRenewal {
    /** No credential to renew. */
    NOTHING_TO_RENEW,

    /** The credential still works; the attempt found out without exchanging anything. */
    STILL_VALID,

    /** There is a new credential to hold. */
    RENEWED,

    /** The server verified the authorization and said no. The authorization is spent. */
    REFUSED,

    /**
     * Nothing was learned. The authorization was not spent, and the credential
     * already held is untouched. A later pass may try again.
     */
    UNAVAILABLE,
}
