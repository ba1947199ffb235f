package work.starlings.android.keep

/**
 * Why a release request failed. Each kind carries its own user-facing message.
 */
class KeepReleaseError(
    val kind: Kind,
) : Exception(kind.message) {

    /**
     * Each kind's message is passed to Exception, so a caught error's message is always that
     * kind's text.
     */
    enum class Kind(val message: String) {
        VAULT_NOT_FOUND("None of your vaults matches this request."),
        VAULT_AMBIGUOUS("Two of your vaults have this name. The agent must name the vault by its id."),
        ITEM_NOT_FOUND("The vault has no item that matches this request."),
        ITEM_AMBIGUOUS("Two items in the vault have this name. The agent must name the item by its id."),
    }
}
