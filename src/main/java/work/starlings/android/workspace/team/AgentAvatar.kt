package work.starlings.android.workspace.team

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.minDimension
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.Starlings
import work.starlings.contracts.AgentAvatarIdentityWire

/**
 * Draws an agent avatar natively into a `Canvas`: the body and eye node lists
 * and the fill color are decoded via [AgentAvatarGeometry.nodes] and
 * [AgentAvatarGeometry.color], then scaled and offset by
 * [AgentAvatarGeometry.fit]. The fill casts a soft drop-shadow and the eyes
 * are drawn in white over it. An unparseable body path or color draws
 * nothing. Decorative: clears accessibility semantics & fills a
 * size×size disc (`colors.elevated` + `colors.border`).
 */
@Composable
fun AgentAvatarImage(
    identity: AgentAvatarIdentityWire,
    modifier: Modifier = Modifier,
    diameter: Dp = 40.dp,
) {
    val colors = Starlings.colors
    // Keyed on the raw path string, so decoding reruns only when that field changes. A null result
    // means it could not be parsed.
    val nodes = remember(identity.bodyPath) { AgentAvatarGeometry.nodes(identity.bodyPath) }
    val eyes = remember(identity.eyesPath) { AgentAvatarGeometry.nodes(identity.eyesPath) }
    val fillColor = remember(identity.color) { AgentAvatarGeometry.color(identity.color) }
    Box(
        modifier = modifier
            .size(diameter)
            .background(colors.elevated, CircleShape)
            .border(0.5.dp, colors.border, CircleShape)
            .clearAndSetSemantics { },
    ) {
        Canvas(Modifier.size(diameter)) {
            // A missing body or color skips all drawing, eyes included. Missing eyes alone only
            // skip the eyes.
            if (nodes == null || fillColor == null) return@Canvas
            val fit = AgentAvatarGeometry.fit(size.minDimension)
            val matrix = Matrix().apply {
                setScale(fit.scale, fit.scale)
                // postTranslate runs after the scale, so the offset is in pixels and is not itself
                // scaled.
                postTranslate(fit.offset, fit.offset)
            }
            // The blur grows with the avatar but never drops below 1dp. At the default 40dp it is
            // 1.8dp.
            val shadowRadius = maxOf(1.dp.toPx(), diameter.toPx() * 0.045f)
            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = fillColor.toInt()
                // Alpha 46 of 255 gives about 18% black, cast 2dp downward.
                setShadowLayer(shadowRadius, 0f, 2.dp.toPx(), Color.argb(46, 0, 0, 0))
            }
            val eyePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
            }
            val canvas = drawContext.canvas
            nodes.toPath().asAndroidPath().apply {
                transform(matrix)
                canvas.nativeCanvas.drawPath(this, fillPaint)
            }
            eyes?.let {
                it.toPath().asAndroidPath().apply {
                    // Eyes use the same matrix as the body so they stay aligned with it.
                    transform(matrix)
                    canvas.nativeCanvas.drawPath(this, eyePaint)
                }
            }
        }
    }
}
