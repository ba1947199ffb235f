package work.starlings.android

/**
 * Why a workspace could not be discovered from an address. The kind is what the caller
 * acts on.
 */
class WorkspaceLookupError(val kind: Kind) : Exception(kind.name) {
    /**
     * The enum name doubles as the exception message.
     */
    enum class Kind {
        INVALID_ADDRESS,
        NOT_FOUND,
        UNREACHABLE,
        UPDATE_REQUIRED,
    }
}
