package work.starlings.android.workspace.docs

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Force-directed simulation behind [DocsGraph]: link springs, weak centering toward each
 * node's group center, and many-body repulsion resolved through a Barnes-Hut traversal of
 * [DocsGraphQuadtree].
 *
 * Mutable by design: positions and velocities tick in place, with one point allocation per
 * call to [point].
 */
class DocsGraphForces(
    nodes: List<DocsGraphNode>,
    private val links: List<DocsGraphLink>,
    known: Map<String, DocsGraphPoint>,
    unfiled: String = "Unfiled",
) {
    val size: Int
        get() = x.size

    /** Current x positions in workspace units, indexed by node. */
    val x: DoubleArray

    /** Current y positions in workspace units, indexed by node. */
    val y: DoubleArray

    private val vx = DoubleArray(nodes.size)
    private val vy = DoubleArray(nodes.size)

    /** Per-node gravity targets: the group clusters the layout pass assigned. */
    private val centerX: DoubleArray
    private val centerY: DoubleArray

    /** Per-link endpoint bias (source-weighted) and spring strength. */
    private val linkBias: DoubleArray
    private val linkStrength: DoubleArray

    var alpha = 1.0
        private set
    private val pinned = HashMap<Int, DocsGraphPoint>()

    init {
        val seed = DocsGraphLayout.seed(nodes, unfiled)
        // Nodes with a known position start there; everything else starts at its group seed.
        x = DoubleArray(nodes.size) { i -> known[nodes[i].id]?.x ?: seed.points[i].x }
        y = DoubleArray(nodes.size) { i -> known[nodes[i].id]?.y ?: seed.points[i].y }
        centerX = DoubleArray(nodes.size) { i -> seed.centers[i].x }
        centerY = DoubleArray(nodes.size) { i -> seed.centers[i].y }
        val degree = DoubleArray(nodes.size)
        links.forEach {
            degree[it.source] += 1.0
            degree[it.target] += 1.0
        }
        linkBias = DoubleArray(links.size) { l ->
            val s = degree[links[l].source]
            val t = degree[links[l].target]
            // Source-degree share of the correction. Degrees 1 and 3 give 0.25, so the target
            // takes 25% of the move and the source 75%. Low-degree endpoints move more. The sum is
            // never zero because every link adds to both degrees.
            s / (s + t)
        }
        linkStrength = DoubleArray(links.size) { l ->
            1.0 / minOf(degree[links[l].source], degree[links[l].target])
        }
    }

    /** Alpha level the simulation cools toward; above zero keeps it moving. */
    var alphaTarget = 0.0

    /** True once cooled out and untargeted. */
    val isSettled: Boolean
        get() = alphaTarget == 0.0 && alpha < 0.001

    /** Current position of node [index]. */
    fun point(index: Int): DocsGraphPoint = DocsGraphPoint(x[index], y[index])

    /**
     * Re-energizes the simulation to at least [value] after growth or data changes, so new
     * nodes settle into the layout instead of snapping in.
     */
    fun reheat(value: Double) {
        // Never lowers alpha.
        alpha = max(alpha, value)
    }

    /** Pins node [index] to [at] until [unpin] is called. */
    fun pin(index: Int, at: DocsGraphPoint) {
        // Out-of-range indices are ignored.
        if (index in x.indices) pinned[index] = at
    }

    /** Releases a pin; the node re-enters the forces from its current position. */
    fun unpin(index: Int) {
        pinned.remove(index)
    }

    /** One tick: alpha decay, link springs, many-body charge, centering, integration. */
    fun tick() {
        val config = DocsGraphConfig.Layout
        // Closes 2.28% of the gap to alphaTarget per tick. From 1.0 toward 0 that is 0.9772^300 ≈
        // 0.001, so the layout settles after about 300 ticks. This runs before the empty check, so
        // alpha cools even with no nodes.
        alpha += (alphaTarget - alpha) * 0.0228
        val n = x.size
        if (n == 0) return

        // Link springs pull endpoints toward a rest distance of 40.
        for (l in links.indices) {
            val s = links[l].source
            val t = links[l].target
            // Uses positions plus the pending velocity, so springs act on where the endpoints are
            // about to be.
            var dx = x[t] + vx[t] - x[s] - vx[s]
            var dy = y[t] + vy[t] - y[s] - vy[s]
            // Coincident endpoints get a tiny deterministic nudge instead of a zero
            // direction, so the spring still acts.
            if (dx == 0.0) dx = jiggle(l.toLong())
            if (dy == 0.0) dy = jiggle(l + 1L)
            val distance = sqrt(dx * dx + dy * dy)
            // The jiggle keeps distance above zero. At distance 50 the pull is positive and draws
            // the endpoints together. Below 40 it turns negative and pushes them apart.
            val pull = ((distance - 40.0) / distance) * alpha * linkStrength[l]
            dx *= pull
            dy *= pull
            val biasT = linkBias[l]
            vx[t] -= dx * biasT; vy[t] -= dy * biasT
            vx[s] += dx * (1 - biasT); vy[s] += dy * (1 - biasT)
        }

        // Negative strength makes the charge repel. It reads positions before this tick's
        // integration, as the springs do.
        applyCharge(-120.0, 0.9)

        // Weak gravity toward the group cluster centers.
        val centering = 0.04 * alpha
        for (i in 0 until n) {
            vx[i] += (centerX[i] - x[i]) * centering
            vy[i] += (centerY[i] - y[i]) * centering
            // The pin is applied after all forces, so a pinned node still pulls and repels others.
            // Its zeroed velocity means it resumes from rest when unpinned.
            val pin = pinned[i]
            if (pin != null) {
                x[i] = pin.x
                y[i] = pin.y
                vx[i] = 0.0
                vy[i] = 0.0
            } else {
                // Velocity keeps 60% per tick.
                vx[i] *= 0.6
                vy[i] *= 0.6
                x[i] += vx[i]
                y[i] += vy[i]
            }
        }
    }

    /** Many-body charge via a Barnes-Hut traversal, accumulated into the velocities. */
    private fun applyCharge(strength: Double, theta: Double) {
        // Rebuilt every tick because positions move.
        val tree = DocsGraphQuadtree(x, y)
        val thetaSq = theta * theta
        val stack = IntStack()
        // Scratch force vector, reset for every node.
        val force = DoubleArray(2)
        for (i in 0 until size) {
            val px = x[i]
            val py = y[i]
            force[0] = 0.0
            force[1] = 0.0
            stack.clear()
            stack.push(0)
            while (stack.isNotEmpty) {
                val node = stack.pop()
                val count = tree.count[node]
                if (count <= 0.0) continue
                if (tree.isInternal[node]) {
                    val dx = tree.sumX[node] / count - px
                    val dy = tree.sumY[node] / count - py
                    val distanceSq = dx * dx + dy * dy
                    // Squared form of size / theta < distance, which avoids a sqrt. With theta
                    // 0.9, a cell of size 9 counts as one mass beyond distance 10.
                    if (tree.size[node] * tree.size[node] / thetaSq < distanceSq) {
                        // Far enough to treat as one mass at its centroid.
                        accumulate(dx, dy, distanceSq, count * strength * alpha, force, i.toLong())
                    } else {
                        for (c in 0 until 4) {
                            val child = tree.children[node * 4 + c]
                            if (child >= 0) stack.push(child)
                        }
                    }
                } else {
                    var l = tree.head[node]
                    while (l >= 0) {
                        // Skips the node's own body.
                        if (l != i) {
                            val dx = x[l] - px
                            val dy = y[l] - py
                            accumulate(dx, dy, dx * dx + dy * dy, strength * alpha, force, i + l.toLong())
                        }
                        l = tree.next[l]
                    }
                }
            }
            vx[i] += force[0]
            vy[i] += force[1]
        }
    }

    private companion object {
        /**
         * Adds one body's repulsion to [force] as `weight * direction / distance`. Zero offsets
         * get a deterministic jiggle, and squared distances below 1 are softened to their
         * square root.
         */
        fun accumulate(
            dx0: Double,
            dy0: Double,
            d2: Double,
            weight: Double,
            force: DoubleArray,
            salt: Long,
        ) {
            var dx = dx0
            var dy = dy0
            var dist2 = d2
            if (dx == 0.0) { dx = jiggle(salt); dist2 += dx * dx }
            if (dy == 0.0) { dy = jiggle(salt + 1); dist2 += dy * dy }
            // Softening: 0.25 becomes 0.5, halving the force so near-coincident bodies cannot
            // fling each other apart.
            if (dist2 < 1.0) {
                dist2 = sqrt(dist2)
            }
            force[0] += dx * weight / dist2
            force[1] += dy * weight / dist2
        }

        /** Deterministic ±5e-7 nudge for exactly coincident points. */
        fun jiggle(salt: Long): Double =
            ((((salt * 2654435761L) and 0xFFFFL).toDouble() / 65536.0) - 0.5) * 1e-6
    }
}
