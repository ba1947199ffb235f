/*
 * Builds a quadtree over the points given by px and py, which must be the same length, and stores
 * its cells in parallel arrays that double in size on demand. Construction inserts each point from
 * the root and adds its coordinates to the sums and count of every cell on its path, so each cell
 * totals all the points beneath it. A leaf holds one point index in head, and a second point
 * arriving splits it. Once the split reaches depth 24, extra points chain through next instead.
 */
package work.starlings.android.workspace.docs

import kotlin.math.max

/**
 * A Barnes-Hut style quadtree over point coordinates. Leaves retain one point;
 * tight clusters store additional points in an intrusive linked list so
 * accidental duplicates cannot recurse without end.
 */
internal class DocsGraphQuadtree(
    private val px: DoubleArray,
    private val py: DoubleArray,
) {
    private var cells = 0
    private var capacity = px.size * 2 + 1
    var minX = DoubleArray(capacity)
    var minY = DoubleArray(capacity)
    var size = DoubleArray(capacity)
    var sumX = DoubleArray(capacity)
    var sumY = DoubleArray(capacity)
    var count = DoubleArray(capacity)
    var isInternal = BooleanArray(capacity)
    var head = IntArray(capacity)
    var children = IntArray(capacity * 4)
    /**
     * next links the points that share one deep leaf, and -1 ends a chain that starts at that
     * leaf's head.
     */
    val next = IntArray(px.size) { -1 }

    init {
        if (px.isNotEmpty()) {
            val originX = px.min()
            val originY = py.min()
            // Square root cell covering every point.
            addCell(originX, originY, 1 + max(px.max() - originX, py.max() - originY))
            for (index in px.indices) insert(index)
        }
    }

    private fun grow() {
        capacity *= 2
        minX = minX.copyOf(capacity)
        minY = minY.copyOf(capacity)
        size = size.copyOf(capacity)
        sumX = sumX.copyOf(capacity)
        sumY = sumY.copyOf(capacity)
        count = count.copyOf(capacity)
        isInternal = isInternal.copyOf(capacity)
        head = head.copyOf(capacity)
        children = children.copyOf(capacity * 4)
    }

    private fun addCell(x: Double, y: Double, edge: Double): Int {
        if (cells == capacity) grow()
        val cell = cells++
        minX[cell] = x
        minY[cell] = y
        size[cell] = edge
        sumX[cell] = 0.0
        sumY[cell] = 0.0
        count[cell] = 0.0
        isInternal[cell] = false
        head[cell] = -1
        for (slot in 0 until 4) children[cell * 4 + slot] = -1
        return cell
    }

    private fun child(cell: Int, x: Double, y: Double): Int {
        val edge = size[cell] / 2
        val rightBit = if (x >= minX[cell] + edge) 1 else 0
        val downBit = if (y >= minY[cell] + edge) 1 else 0
        // Slot offsets are 0 for low x and low y, 1 for high x, 2 for high y and 3 for both; for
        // the root above, point (7, 2) picks slot 1, a child at (5.5, 0) with edge 5.5.
        val slot = cell * 4 + downBit * 2 + rightBit
        var out = children[slot]
        if (out < 0) {
            out = addCell(minX[cell] + rightBit * edge, minY[cell] + downBit * edge, edge)
            children[slot] = out
        }
        return out
    }

    private fun insert(index: Int) {
        val x = px[index]
        val y = py[index]
        var cell = 0
        var depth = 0
        while (true) {
            sumX[cell] += x
            sumY[cell] += y
            count[cell]++
            when {
                isInternal[cell] -> {
                    cell = child(cell, x, y)
                    depth++
                }
                head[cell] < 0 -> {
                    head[cell] = index
                    return
                }
                depth >= 24 -> {
                    // Coincident nodes cannot be geometrically separated, so a
                    // capped per-leaf chain avoids unbounded subdivision.
                    next[index] = head[cell]
                    head[cell] = index
                    return
                }
                else -> {
                    // The resident point was already counted in this cell, so its sums are added
                    // to its new child by hand. If the incoming point falls in the same child, the
                    // next pass splits that child again.
                    val previous = head[cell]
                    head[cell] = -1
                    isInternal[cell] = true
                    val previousChild = child(cell, px[previous], py[previous])
                    sumX[previousChild] += px[previous]
                    sumY[previousChild] += py[previous]
                    count[previousChild]++
                    head[previousChild] = previous
                    cell = child(cell, x, y)
                    depth++
                }
            }
        }
    }
}
