/*
 * Turns a generator, a canvas size and a seed into GalleryCell rectangles with alpha values for a
 * renderer to paint. pixelField lays a square grid whose bottom edge is inset from the canvas
 * bottom, extends it over the whole canvas, and keeps cells at random with odds and ink that grow
 * toward that edge. flock tiles copies of GatheringDots outward from the canvas centre, with one
 * random alpha per tile. grid emits one-pixel cells along evenly spaced vertical then horizontal
 * lines, whose brightness comes from noise and fades toward the canvas edges. Random values are
 * consumed in loop order, so reordering the loops changes the picture for the same seed.
 */
package work.starlings.android.background

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import work.starlings.android.background.BackgroundGalleryRegistry.FlockField
import work.starlings.android.background.BackgroundGalleryRegistry.GridField
import work.starlings.android.background.BackgroundGalleryRegistry.PixelField
import work.starlings.android.ui.GatheringDots

object GalleryField {
    // Rounds halves upwards, like JavaScript's Math.round.
    private fun jsRound(value: Double): Int = floor(value + 0.5).toInt()

    /**
     * Returns an empty list for any non-positive width or height before a generator runs.
     */
    fun cells(generator: BackgroundGenerator, width: Int, height: Int, seed: Int): List<GalleryCell> {
        if (width <= 0 || height <= 0) return emptyList()
        return when (generator) {
            BackgroundGenerator.PIXEL_FIELD -> pixelField(width, height, seed)
            BackgroundGenerator.FLOCK -> flock(width, height, seed)
            BackgroundGenerator.GRID -> grid(width, height, seed)
        }
    }

    fun pixelField(width: Int, height: Int, seed: Int): List<GalleryCell> {
        val inset = jsRound(width * PixelField.MARGIN_RATIO)
        // The square's side comes from the shorter canvas side, and the square is centred
        // horizontally; a side that rounds below 1 yields no cells.
        val side = jsRound(min(width, height) * PixelField.ORIGIN_RATIO)
        if (side < 1) return emptyList()
        val left = jsRound((width - side) / 2.0)
        val bottom = height - inset
        val cellSize = side.toDouble() / PixelField.GRID
        val random = SeededRandom(seed)
        // Clamped to 1 so that a bottom at or above the canvas top never divides by zero or by a
        // negative number.
        val denom = max(1.0, bottom.toDouble())
        // The column and row ranges reach past the square to the canvas edges, starting at
        // negative indices when the square does not touch the left or top edge.
        val firstColumn = floor(-left / cellSize).toInt()
        val lastColumn = ceil((width - left) / cellSize).toInt()
        val top = bottom - side
        val firstRow = floor(-top / cellSize).toInt()
        val lastRow = ceil((height - top) / cellSize).toInt()
        val result = mutableListOf<GalleryCell>()
        for (row in firstRow until lastRow) {
            // Edges are rounded from the same grid lines that neighbouring cells use, so adjacent
            // cells share an edge with no gap or overlap, and edges are clipped to the canvas.
            val y0 = max(0, jsRound(top + row * cellSize))
            val y1 = min(height, jsRound(top + (row + 1) * cellSize))
            val cellHeight = y1 - y0
            if (cellHeight <= 0) continue
            for (column in firstColumn until lastColumn) {
                val x0 = max(0, jsRound(left + column * cellSize))
                val x1 = min(width, jsRound(left + (column + 1) * cellSize))
                val cellWidth = x1 - x0
                if (cellWidth <= 0) continue
                val yCenter = y0 + cellHeight / 2.0
                // lower is the distance above the inset bottom, or zero below it; rowLift falls
                // from 1 there to 0 at the canvas top, so a bottom of 800 and a centre at 400 give
                // 0.5.
                val lower = max(0.0, bottom - yCenter)
                val rowLift = max(0.0, 1.0 - lower / denom)
                // The roll is drawn before the keep test, so every non-empty cell advances the
                // sequence whether or not it is kept; cells clipped to zero size do not.
                val roll = random.next()
                val probability = rowLift * PixelField.KEEP_FADE
                if (roll > probability + PixelField.KEEP_BASE) continue
                val ink = probability + PixelField.ALPHA_BASE
                result.add(GalleryCell(x0, y0, cellWidth, cellHeight, ink))
            }
        }
        return result
    }

    private fun flock(width: Int, height: Int, seed: Int): List<GalleryCell> {
        val random = SeededRandom(seed)
        // scale multiplies the GatheringDots coordinates, and each tile is shifted up and left by
        // 36 pixels from its grid point.
        val scale = 2.5714285714285716
        val pitchX = FlockField.PITCH
        val pitchY = FlockField.PITCH
        // The tile counts cover half the canvas on each side of the centre, so rows and columns
        // run symmetrically from minus the count to plus the count.
        val rows = ceil(height / 2.0 / pitchY).toInt()
        val columns = ceil(width / 2.0 / pitchX).toInt()
        val result = mutableListOf<GalleryCell>()
        for (row in -rows..rows) {
            val cellY = height / 2.0 + row * pitchY - 36.0
            for (column in -columns..columns) {
                val cellX = column * pitchX + width / 2.0 - 36.0
                // Each tile draws one alpha shared by all its dots, even when every dot then lands
                // off the canvas.
                val alpha = random.next() * FlockField.ALPHA_FADE + FlockField.ALPHA_BASE
                for (dot in GatheringDots.dots) {
                    // Each round dot becomes its square bounding box, with the top-left at the
                    // centre minus the radius and a side equal to the scaled diameter.
                    val x = jsRound(cellX + (dot.x - dot.radius) * scale)
                    val y = jsRound(cellY + (dot.y - dot.radius) * scale)
                    val side = jsRound(dot.radius * 2.0 * scale)
                    // Only boxes lying wholly outside the canvas are skipped; boxes that are
                    // partly visible are kept.
                    if (x + side <= 0 || y + side <= 0 || x >= width || y >= height) continue
                    result.add(GalleryCell(x, y, side, side, alpha))
                }
            }
        }
        return result
    }

    private fun grid(width: Int, height: Int, seed: Int): List<GalleryCell> {
        val noise = HomeGridNoise(seed)
        // The x brightness list is baked before the y list from one noise stream, so swapping
        // these calls swaps which list each direction gets.
        val xBrightness = gridBake(noise)
        val yBrightness = gridBake(noise)
        val result = mutableListOf<GalleryCell>()
        // Vertical lines come first, and each emits one 1x1 cell per pixel of height; the
        // horizontal pass does the reverse, so every crossing gets two cells.
        for (vertical in listOf(true, false)) {
            val length = if (vertical) width else height
            val cross = if (vertical) height else width
            val brightness = if (vertical) xBrightness else yBrightness
            val start = length.toDouble() / 2.0
            // Lines sit at the centre plus multiples of PITCH, with one extra index past the
            // half-length so both edges are reached; lines off the canvas are skipped.
            val lines = ceil(start / GridField.PITCH).toInt() + 1
            for (line in -lines..lines) {
                val coordinate = jsRound(line * GridField.PITCH + start)
                if (coordinate < 0 || coordinate >= length) continue
                // The centre line reads baked index 40, and any index outside the baked list falls
                // back to full brightness 1.0.
                val source = line + 40
                val bright = (brightness.getOrNull(source) ?: 1.0) * GridField.ALPHA
                for (along in 0 until cross) {
                    val x = if (vertical) coordinate else along
                    val y = if (vertical) along else coordinate
                    result.add(GalleryCell(x, y, 1, 1, gridFade(x + 0.5, width, GridField.HORIZONTAL_FADE) * bright * gridFade(y + 0.5, height, GridField.VERTICAL_FADE)))
                }
            }
        }
        return result
    }

    private fun gridBake(noise: HomeGridNoise): List<Double> {
        // Because noise yields values in [0, 1), each of the BAKED_LINES entries lies in
        // [MULTIPLIER_MIN, MULTIPLIER_MIN + 0.3).
        return MutableList(GridField.BAKED_LINES) { noise.next() * 0.30000000000000004 + GridField.MULTIPLIER_MIN }
    }

    private fun gridFade(distance: Double, length: Int, fade: Double): Double {
        val edge = length.toDouble() * fade
        // Ramps linearly from 0 at either edge to 1 at length times fade inward; for example,
        // length 1000 and fade 0.1 give an edge of 100, so a pixel centre at 49.5 scores 0.495.
        return min(1.0, max(0.0, min(distance, length - distance) / edge))
    }
}
