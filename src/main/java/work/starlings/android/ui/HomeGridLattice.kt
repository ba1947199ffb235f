package work.starlings.android.ui

import kotlin.math.ceil

/**
 * The lattice behind the home screen, described as numbers: pitch, reveal timing, fade bands,
 * base alphas and the fixed per-line multipliers.
 */
object HomeGridLattice {
    /** Center-to-center distance between lines. */
    const val PITCH = 32f

    /** Duration of the grid's fade-in. */
    const val REVEAL_MS = 600

    /** Number of multipliers baked per axis. */
    const val BAKED_LINES = 80

    /** The dot base alpha in dark mode. */
    const val DARK_BASE_ALPHA = 0.09f

    /** The dot base alpha in light mode. */
    const val LIGHT_BASE_ALPHA = 0.10f

    /** Top/bottom fade band. */
    const val VERTICAL_FADE = 0.10f

    /** Left/right fade band. */
    const val HORIZONTAL_FADE = 0.08f

    /** Range of the baked per-line multipliers. */
    const val MULTIPLIER_MIN = 0.7f
    const val MULTIPLIER_MAX = 1f

    const val SEED = 388817

    /** Two multiplier lists baked one after the other from one seeded LCG. */
    val multipliers: Pair<List<Float>, List<Float>> by lazy {
        var state = SEED
        fun next(): Double {
            // Int arithmetic wraps on overflow, keeping the state in 32 bits. ushr 16 takes the
            // top 16 bits unsigned, so next() lies in [0, 1) and multipliers in [0.7, 1).
            state = state * 1103515245 + 12345
            return (state ushr 16) / 65536.0
        }
        fun bake(): List<Float> = List(BAKED_LINES) { (MULTIPLIER_MIN + next() * (MULTIPLIER_MAX - MULTIPLIER_MIN)).toFloat() }
        // The first list's 80 draws come before the second's from the same state, so the order and
        // SEED fix both lists.
        bake() to bake()
    }

    /**
     * Integer step indices, centered on zero, whose positions cover the span with one step of
     * margin each side.
     */
    fun indices(span: Float): IntRange {
        // No size yet means no grid
        if (span <= 0f) return 0..0
        // For span 100, ceil(100 / 2 / 32) = 2, plus 1 gives -3..3, with positions from -46 to
        // 146.
        val count = ceil(span / 2 / PITCH).toInt() + 1
        return -count..count
    }

    /** Position of step [index], with index 0 at the center of [span]. */
    fun position(index: Int, span: Float): Float = span / 2 + index * PITCH

    /** The base alpha scaled by the multiplier at [index]; 1 beyond the baked range. */
    fun alpha(multipliers: List<Float>, index: Int, base: Float): Float =
        base * (multipliers.getOrNull(index + BAKED_LINES / 2) ?: 1f)
}
