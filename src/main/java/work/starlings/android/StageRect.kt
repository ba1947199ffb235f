/*
 * Immutable axis-aligned rectangle with derived edges and centre, used for overlap tests and for
 * shifted or shrunk copies.
 */
package work.starlings.android

/** Porteľná geometria javiska. */
data class StageRect(val x: Float, val y: Float, val width: Float, val height: Float) {

    val maxX: Float get() = x + width
    val maxY: Float get() = y + height
    val midX: Float get() = x + width / 2f
    val midY: Float get() = y + height / 2f

    /**
     * The comparisons are strict, so two rectangles that only share an edge do not intersect.
     */
    fun intersects(o: StageRect): Boolean =
        x < o.maxX && o.x < maxX && y < o.maxY && o.y < maxY

    fun offset(dx: Float, dy: Float): StageRect = copy(x = x + dx, y = y + dy)

    /**
     * Shrinks each side by d, so a d above half the width or height gives a negative size.
     */
    fun inset(d: Float): StageRect =
        StageRect(x + d, y + d, width - d * 2f, height - d * 2f)

    companion object {
        val ZERO: StageRect = StageRect(0f, 0f, 0f, 0f)
    }
}
