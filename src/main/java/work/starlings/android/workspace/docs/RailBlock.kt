package work.starlings.android.workspace.docs

/**
 * Equality covers all three fields, so blocks differing only in hidesWhenEmpty are unequal.
 */
data class RailBlock(
    val id: String,
    val key: String,
    /** Whether the block is hidden when it has nothing in it. */
    val hidesWhenEmpty: Boolean,
)
