package work.starlings.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import kotlin.math.min

/**
 * Renders the gathering dots glyph in [ink] at [side] square, scaled from a 28-unit
 * design grid. Unless [motion] is STILL or reduced motion is on, the dots are
 * animated from the frame clock.
 */
@Composable
fun GatheringDotsView(
    side: Dp,
    ink: Color,
    motion: GatheringDots.Motion = GatheringDots.Motion.DRIFT,
    label: String? = null,
    modifier: Modifier = Modifier,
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

    Canvas(modifier.size(side).then(semantics)) {
        // min keeps the 28-unit grid inside a non-square canvas. A 56 px side gives scale 2, so
        // grid point (14, 14) draws at (28, 28).
        val scale = min(size.width, size.height) / 28f
        // Frame time is in milliseconds and handed over as seconds, so 1500 becomes 1.5. Null
        // tells radius there is no time to animate from.
        val t = if (still) null else time.longValue / 1000.0
        for (dot in GatheringDots.dots) {
            val radius = GatheringDots.radius(dot, motion, t).toFloat() * scale
            // Skipping zero or negative radii leaves those dots undrawn for this frame.
            if (radius > 0f) {
                drawCircle(
                    color = ink,
                    radius = radius,
                    center = Offset(dot.x.toFloat() * scale, dot.y.toFloat() * scale),
                )
            }
        }
    }
}
