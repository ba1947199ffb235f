package work.starlings.android.background

// Linear congruential generator yielding values in [0, 1).
class HomeGridNoise(seed: Int) {
    /**
     * Int arithmetic wraps, and bits 16..31 give the output. With seed 0 the state becomes 12345,
     * so the first value is 0.0.
     */
    private var state = seed

    fun next(): Double {
        state = state * 1103515245 + 12345
        return ((state ushr 16) and 0xFFFF) / 65536.0
    }
}
