/*
 * Turns a WorkspaceMarkVector.Outline into a single android.graphics.Path sized for its drawing
 * box. Each part's shape is built in its own coordinates and moved by its affine transform. It is
 * then either added as is or, when it has a stroke width, first expanded into the filled area of
 * that stroke. Parts whose path data fails to parse are dropped, and the combined path is finally
 * mapped from the viewBox into the box.
 */
package work.starlings.android

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.vector.PathParser

/**
 * Bridges the pure [WorkspaceMarkVector.Outline] model to an Android path.
 */
object WorkspaceMarkDrawing {
    /** The outline as one path, mapped from its viewBox into the `width` x `height` box it gets drawn in. */
    fun path(outline: WorkspaceMarkVector.Outline, width: Float, height: Float): Path {
        val path = Path()
        // The fill type governs the combined path, so under even-odd, overlapping parts cut holes
        // in one another.
        path.fillType = if (outline.evenOdd) Path.FillType.EVEN_ODD else Path.FillType.WINDING
        outline.parts.forEach { part ->
            val shape = shape(part.shape) ?: return@forEach
            // The part transform runs before stroking, so the stroke width stays in outline units
            // and is not scaled by it.
            shape.transform(matrix(part.transform))
            val stroke = part.strokeWidth
            if (stroke == null) {
                path.addPath(shape)
            } else {
                // Strokes are expanded into fillable outlines.
                val paint = Paint()
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = stroke.toFloat()
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeJoin = Paint.Join.ROUND
                paint.strokeMiter = 4f
                val stroked = Path()
                // getFillPath yields the area the stroke covers, so the whole mark can be painted
                // with one fill.
                paint.getFillPath(shape, stroked)
                path.addPath(stroked)
            }
        }
        // The fit comes last, so shapes and expanded strokes scale together with the box.
        path.transform(matrix(WorkspaceMarkVector.fit(outline.viewBox, width.toDouble(), height.toDouble())))
        return path
    }

    private fun matrix(t: WorkspaceMarkVector.Affine): Matrix {
        val matrix = Matrix()
        // This is a row-major 3x3 matrix giving x' = a·x + c·y + tx and y' = b·x + d·y + ty. For
        // example, a=d=2 and tx=10 map (1,1) to (12,2).
        matrix.setValues(floatArrayOf(
            t.a.toFloat(), t.c.toFloat(), t.tx.toFloat(),
            t.b.toFloat(), t.d.toFloat(), t.ty.toFloat(),
            0f, 0f, 1f,
        ))
        return matrix
    }

    private fun shape(shape: WorkspaceMarkVector.Shape): Path? = when (shape) {
        is WorkspaceMarkVector.Shape.Path ->
            runCatching {
                // A parse error or a non-Android path becomes null through runCatching.
                val parsed = PathParser().parsePathString(shape.d).toPath()
                if (parsed !is AndroidPath) throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
                parsed.internalPath
            }.getOrNull()
        is WorkspaceMarkVector.Shape.Rect -> Path().also {
            it.addRoundRect(
                RectF(shape.x.toFloat(), shape.y.toFloat(), (shape.x + shape.width).toFloat(), (shape.y + shape.height).toFloat()),
                shape.rx.toFloat(), shape.ry.toFloat(),
                Path.Direction.CW,
            )
        }
        is WorkspaceMarkVector.Shape.Ellipse -> Path().also {
            it.addOval(
                RectF((shape.cx - shape.rx).toFloat(), (shape.cy - shape.ry).toFloat(), (shape.cx + shape.rx).toFloat(), (shape.cy + shape.ry).toFloat()),
                Path.Direction.CW,
            )
        }
        is WorkspaceMarkVector.Shape.Poly -> Path().also {
            it.moveTo(shape.points[0].toFloat(), shape.points[1].toFloat())
            var i = 2
            // Coordinates are consumed in pairs, so an odd trailing value is ignored. For example,
            // five values give moveTo(p0,p1), then lineTo(p2,p3), and p4 is dropped.
            while (i + 1 < shape.points.size) {
                it.lineTo(shape.points[i].toFloat(), shape.points[i + 1].toFloat())
                i += 2
            }
            if (shape.closed) it.close()
        }
        is WorkspaceMarkVector.Shape.Line -> Path().also {
            it.moveTo(shape.x1.toFloat(), shape.y1.toFloat())
            it.lineTo(shape.x2.toFloat(), shape.y2.toFloat())
        }
    }
}
