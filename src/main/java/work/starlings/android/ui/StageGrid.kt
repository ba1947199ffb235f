/*
 * Draws the decorative grid behind the home and stage screens, and draws nothing while the
 * homeTexture setting is off. Line positions and per-line alpha come from HomeGridLattice in dp
 * units and are scaled to pixels. The lines are drawn into an offscreen layer, and DstIn gradient
 * masks then fade them toward every edge. On first appearance, a radial mask grows from the center
 * to reveal the grid. StageGridBackground only forwards here with meetingMode set.
 */
package work.starlings.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import work.starlings.android.DeviceSettings
import kotlin.math.hypot

/** Stage 用的網格底: 跟 home 同一個網格, 只是切成 meetingMode 的配色 */
@Composable
fun StageGridBackground(modifier: Modifier = Modifier) = HomeGridBackground(modifier, meetingMode = true)

/** 網格底。home 跟 stage 共用同一套格線位置 (見 HomeGridLattice),
 *  首次出現時從中心往外 reveal */
@Composable
fun HomeGridBackground(
    modifier: Modifier = Modifier,
    meetingMode: Boolean = false,
) {
    // Collected as state, so toggling the setting recomposes and adds or removes the grid.
    if (!DeviceSettings.homeTexture.collectAsState().value) return
    val colors = Starlings.colors
    val reduceMotion = rememberReduceMotion()
    // Under reduce motion the value starts at 1f, so the reveal-ring branch below never draws.
    val reveal = remember { Animatable(if (reduceMotion) 1f else 0.02f) }
    // Keyed on Unit, so the reveal plays once when this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!reduceMotion) {
            reveal.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
        }
    }
    val baseAlpha = if (colors.dark) 0.090f else 0.100f
    // meetingMode takes priority, so stage uses secondary in both light and dark themes.
    val tint = when {
        meetingMode -> colors.secondary
        colors.dark -> colors.accent
        else -> colors.primary
    }
    // The first multiplier feeds the vertical lines and the second feeds the horizontal lines.
    val dim = HomeGridLattice.multipliers

    Canvas(
        modifier = modifier
            .clearAndSetSemantics { }
            // 用 Offscreen 確保 BlendMode.DstIn 的 alpha mask 真的作用在這層的 pixel 上,
              // 不是去砍 parent 的 backdrop (會把整個 home screen 都 mask 光)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
    ) {
        // verticals (line 縱貫全高)
        for (i in HomeGridLattice.indices(size.width / density)) {
            // The lattice works in dp, so spacing matches across densities; a 1080px width at
            // density 3 is laid out as 360dp, then scaled back to pixels.
            val x = HomeGridLattice.position(i, size.width / density) * density
            val alpha = HomeGridLattice.alpha(dim.first, i, baseAlpha)
            drawLine(
                color = tint.copy(alpha = alpha),
                start = Offset(x, 0f),
                end = Offset(x, size.height),
                strokeWidth = 1f,
            )
        }
        // horizontals
        for (i in HomeGridLattice.indices(size.height / density)) {
            val y = HomeGridLattice.position(i, size.height / density) * density
            val alpha = HomeGridLattice.alpha(dim.second, i, baseAlpha)
            drawLine(
                color = tint.copy(alpha = alpha),
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = 1f,
            )
        }

        // Mask 在線條之上, 用 DstIn 把 grid pixel 跟 mask 對應的 alpha 相乘:
          // 中間不透明、邊緣線性淡到零
        drawRect(
            brush = Brush.verticalGradient(
                0.0f to Color.Transparent,
                0.1f to Color.Black,
                1f - 0.1f to Color.Black,
                1.0f to Color.Transparent,
            ),
            blendMode = BlendMode.DstIn,
        )
        // A second DstIn multiplies again, so the corners fade under both masks; the horizontal
        // band is 8% per side, the vertical band 10%.
        drawRect(
            brush = Brush.horizontalGradient(
                0.0f to Color.Transparent,
                0.08f to Color.Black,
                1f - 0.08f to Color.Black,
                1.0f to Color.Transparent,
            ),
            blendMode = BlendMode.DstIn,
        )

        // Reveal ring — 從中心向外推, 最大半徑是對角線的 60%
          if (reveal.value < 1f) {
            // For 1080x1920 the diagonal is about 2203, so maxRadius is about 1322.
            val maxRadius = hypot(size.width, size.height) * 0.60f
            // Keeps the gradient radius at least one pixel even on a tiny canvas.
            val current = (maxRadius * reveal.value).coerceAtLeast(1f)
            // Inside 85% of the radius the grid stays intact, and beyond the radius it is cleared;
            // near the end 0.85×0.60 is already past the half-diagonal corner distance.
            drawRect(
                brush = Brush.radialGradient(
                    // 0.85 = mask opaque
                    0.85f to Color.Black,
                    // 1.00 = mask transparent
                    1f to Color.Transparent,
                    center = center,
                    radius = current,
                ),
                blendMode = BlendMode.DstIn,
            )
        }
    }
}
