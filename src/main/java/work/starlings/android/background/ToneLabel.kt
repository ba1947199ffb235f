/*
 * Names the six tone categories a TonePair can carry.
 */
package work.starlings.android.background

enum class ToneLabel {
    NIGHT,
    LIME,
    ICE,
    DARK,
    ACCENT,
    BRIGHT,
}
