package work.starlings.android

/// The slice of key-value storage the workspace store needs.
interface WorkspacePrefs {
    /**
     * Null means no value. The store writes null to consume one-shot markers.
     */
    operator fun get(key: String): String?

    operator fun set(
        key: String,
        value: String?,
    )
}
