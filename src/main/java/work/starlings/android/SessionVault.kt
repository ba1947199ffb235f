package work.starlings.android

/** The one stored credential and its device identity. */
interface SessionVault {
    /**
     * Null means there is no credential to use.
     */
    fun load(): OwnerCredentials?

    fun save(credentials: OwnerCredentials)

    fun clear()

    fun deviceId(): String
}
