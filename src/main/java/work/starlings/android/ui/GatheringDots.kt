package work.starlings.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min

/**
 * The flock mark: 16 fixed dots on a 4x4 grid.
 *
 * A dot's live radius starts from its resting size and is animated according
 * to [Motion], with per-dot phases so the dots don't pulse in unison.
 */
object GatheringDots {
    data class Dot(
        val x: Double, val y: Double, val radius: Double,
        val phase: Double, val driftPhase: Double, val driftFactor: Double,
    )

    /** Animation mode of the mark; modes with [sweepSeconds] cycle through the resting sizes. */
    enum class Motion(val sweepSeconds: Double?) {
        STILL(null),
        DRIFT(null),
        MURMURATION(12.0),
        THINKING(4.8),
        BUSY(1.4),
    }

    /** Side length of the square view box the dot coordinates are given in. */
    const val VIEW_BOX = 28.0

    const val DRIFT_SECONDS = 4.2
    const val DRIFT_LOW = 0.0
    const val DRIFT_HIGH = 1.14

    val dots: List<Dot> = listOf(
        Dot(4.4, 4.4, 1.87, 0.0, 0.183, 0.716),
        Dot(10.8, 4.4, 2.18, 0.130, 0.740, 0.744),
        Dot(17.2, 4.4, 2.50, 0.260, 0.564, 0.919),
        Dot(23.6, 4.4, 2.50, 0.390, 0.455, 0.901),
        Dot(4.4, 10.8, 1.55, 0.245, 0.272, 1.264),
        Dot(10.8, 10.8, 2.18, 0.375, 0.823, 1.023),
        Dot(17.2, 10.8, 2.50, 0.505, 0.753, 1.041),
        Dot(23.6, 10.8, 2.18, 0.635, 0.504, 1.040),
        Dot(4.4, 17.2, 1.55, 0.394, 0.523, 1.045),
        Dot(10.8, 17.2, 1.87, 0.524, 0.522, 1.041),
        Dot(17.2, 17.2, 2.18, 0.654, 0.020, 0.927),
        Dot(23.6, 17.2, 1.87, 0.784, 0.592, 1.250),
        Dot(4.4, 23.6, 1.55, 0.475, 0.611, 1.187),
        Dot(10.8, 23.6, 1.55, 0.605, 0.401, 0.819),
        Dot(17.2, 23.6, 1.87, 0.735, 0.849, 1.149),
        Dot(23.6, 23.6, 1.55, 0.865, 0.341, 1.099),
    )

    /**
     * These are four sizes in ascending order: 1.55, 1.87, 2.18 and 2.50. sweep indexes all four,
     * so the dots must keep at least four distinct radii.
     */
    private val resting: List<Double> = dots.map { it.radius }.distinct().sorted()

    /** The mark's live radius for [dot] in [motion] at [seconds]. */
    fun radius(dot: Dot, motion: Motion, seconds: Double?): Double {
        // Without a time, every mode shows the resting radius.
        seconds ?: return dot.radius
        motion.sweepSeconds?.let { return sweep(dot, seconds, it) }
        return when (motion) {
            Motion.DRIFT -> {
                val period = dot.driftFactor * DRIFT_SECONDS
                val phase = ((seconds / period + dot.driftPhase) % 1.0) * 2 * PI
                // The radius scales from 0 at phase 0 up to 1.14 times resting at half a period.
                // For example, driftFactor 0.716 gives a 3.0072 s period.
                dot.radius * (DRIFT_LOW + (DRIFT_HIGH - DRIFT_LOW) * (0.5 - 0.5 * cos(phase)))
            }
            else -> dot.radius
        }
    }

    /** Eases between resting sizes keyed at 0.24, 0.49 and 0.74 of the cycle, returning to the smallest. */
    private fun sweep(dot: Dot, seconds: Double, period: Double): Double {
        val keys: List<Pair<Double, Double>> = listOf(
            0.0 to resting[0],
            0.24 to resting[1],
            0.49 to resting[3],
            0.74 to resting[2],
            1.0 to resting[0],
        )
        val cycle = ((seconds / period + dot.phase) % 1.0)
        val next = keys.indexOfFirst { it.first >= cycle }
        // A cycle at or below 0, which negative seconds can produce, shows the smallest size.
        if (next <= 0) return resting[0]
        val (startTime, startRadius) = keys[next - 1]
        val (endTime, endRadius) = keys[next]
        // For example, cycle 0.365 lies halfway from 0.24 to 0.49, so amount is 0.5 and the radius
        // is 2.185.
        val fraction = (cycle - startTime) / (endTime - startTime)
        val amount = 0.5 - 0.5 * cos(PI * fraction)
        return startRadius + (endRadius - startRadius) * amount
    }
}

/**
 * Renders the gathering dots glyph in [color] at [size] square (or [diameter]), scaled from a 28-unit
 * design grid. Unless [motion] is STILL or reduced motion is on, the dots are
 * animated from the frame clock.
 */
@Composable
fun GatheringDotsView(
    size: Dp = Dp.Unspecified,
    color: Color = Color.Unspecified,
    motion: GatheringDots.Motion = GatheringDots.Motion.DRIFT,
    label: String? = null,
    modifier: Modifier = Modifier,
    diameter: Dp = size,
) {
    val reduceMotion = rememberReduceMotion()
    // Reduced motion overrides the requested motion, so DRIFT still renders frozen when the system
    // asks for less animation.
    val still = motion == GatheringDots.Motion.STILL || reduceMotion

    // The clock only ticks when motion is allowed, so a STILL or reduced-motion
    // glyph does no per-frame work.
    val time = remember { mutableLongStateOf(0L) }
    if (!still) {
        // Keyed on motion so a motion change restarts the loop. When the glyph turns still, this
        // effect leaves composition and the loop is cancelled.
        LaunchedEffect(motion) {
            while (true) {
                withFrameMillis { time.longValue = it }
            }
        }
    }

    val semantics =
        if (label != null) {
            Modifier.semantics { contentDescription = label }
        } else {
            // Without a label the glyph is treated as decorative and hidden from accessibility
            // services.
            Modifier.clearAndSetSemantics { }
        }

    Canvas(modifier.size(diameter).then(semantics)) {
        // min keeps the 28-unit grid inside a non-square canvas. A 56 px side gives scale 2, so
        // grid point (14, 14) draws at (28, 28).
        val scale = min(this.size.width, this.size.height) / 28f
        // Frame time is in milliseconds and handed over as seconds, so 1500 becomes 1.5. Null
        // tells radius there is no time to animate from.
        val t = if (still) null else time.longValue / 1000.0
        for (dot in GatheringDots.dots) {
            val radius = GatheringDots.radius(dot, motion, t).toFloat() * scale
            // Skipping zero or negative radii leaves those dots undrawn for this frame.
            if (radius > 0f) {
                drawCircle(
                    color = color,
                    radius = radius,
                    center = Offset(dot.x.toFloat() * scale, dot.y.toFloat() * scale),
                )
            }
        }
    }
}
