/*
 * Groups a tone label with two integer values, base and modules.
 */
package work.starlings.android.background

data class TonePair(
    val label: ToneLabel,
    val base: Int,
    val modules: Int,
)
