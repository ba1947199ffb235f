/*
 * Paints a background preview into a new ARGB bitmap. It fills the canvas with the pair's base
 * colour, asks GalleryField for the seeded cells of the chosen generator, and draws each cell in
 * the modules colour at that cell's own alpha. FLOCK cells are drawn as anti-aliased ovals, and
 * every other generator's cells as sharp-edged rectangles.
 */
package work.starlings.android.background

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.roundToInt

object BackgroundGalleryRenderer {
    fun bitmap(choice: BackgroundChoice, pair: TonePair, seed: Int, width: Int, height: Int): Bitmap {
        // Each side is clamped to at least 2 pixels, so a zero or negative size still yields a
        // drawable bitmap, and the cells are generated for the clamped size.
        val safeWidth = max(width, 2)
        val safeHeight = max(height, 2)
        val bitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(opaque(pair.base))
        val diamonds = choice.generator == BackgroundGenerator.FLOCK
        val paint = Paint().apply {
            isAntiAlias = diamonds
            style = Paint.Style.FILL
        }
        val rect = RectF()
        for (cell in GalleryField.cells(choice.generator, safeWidth, safeHeight, seed)) {
            // The colour is set before the alpha on every pass because assigning a colour replaces
            // the paint's alpha; for example, a cell alpha of 0.5 gives 127.5, which rounds to
            // 128.
            paint.color = opaque(pair.modules)
            paint.alpha = (cell.alpha.coerceIn(0.0, 1.0) * 255).roundToInt()
            rect.set(cell.x.toFloat(), cell.y.toFloat(), (cell.x + cell.width).toFloat(), (cell.y + cell.height).toFloat())
            if (diamonds) canvas.drawOval(rect, paint) else canvas.drawRect(rect, paint)
        }
        return bitmap
    }

    /**
     * Sets the top byte to 0xFF, so 0x123456 becomes 0xFF123456, and any alpha bits already in the
     * input end up as 0xFF.
     */
    private fun opaque(rgb: Int): Int = 0xFF000000.toInt() or rgb
}
