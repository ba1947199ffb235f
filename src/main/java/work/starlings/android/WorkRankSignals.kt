/*
 * Holds three ranking flags, each false unless a caller sets it.
 */
package work.starlings.android

data class WorkRankSignals(
    val starred: Boolean = false,
    val directAttention: Boolean = false,
    val unread: Boolean = false,
)
