/*
 * Produces a repeatable sequence of doubles in [0, 1) from an integer seed, advancing its state on
 * every next() call.
 */
package work.starlings.android.background

class SeededRandom(seed: Int) {
    private var value = seed

    fun next(): Double {
        // Each call first advances the state by a fixed step, so equal seeds yield equal
        // sequences.
        value += 0x6D2B79F5
        var n =
            (value xor (value ushr 15)) * (value or 1)
        n =
            n xor (
                n + ((n xor (n ushr 7)) * (n or 61))
            )
        // Dividing the unsigned 32-bit result by 2^32 keeps the value below 1, since the largest
        // is (2^32 - 1) / 2^32.
        return (n xor (n ushr 14)).toUInt().toDouble() / 4294967296.0
    }
}
