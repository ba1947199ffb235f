package work.starlings.android.workspace.docs

/**
 * Drives [DocsGraphForces] from the view layer: merges snapshot changes into an existing layout,
 * exposes the node positions for rendering, and accepts node drags.
 */
class DocsGraphSimulation {
    var isRunning: Boolean = false
        private set
    var forces = DocsGraphForces(emptyList(), emptyList(), emptyMap())
        private set

    private var indexById: Map<String, Int> = emptyMap()

    /** Nodes the user is holding, pinned at the given position each tick. */
    private val pinned = HashMap<String, DocsGraphPoint>()

    /**
     * Builds a fresh simulation for the model, carrying positions over from the previous one so a
     * snapshot refresh does not reshuffle the whole graph.
     */
    fun load(model: DocsGraphModel, unfiled: String = "Unfiled") {
        val previous = HashMap<String, DocsGraphPoint>()
        for ((id, index) in indexById) {
            // Reads only indices the current forces holds, so a mismatched map never reads out of
            // range.
            if (index < forces.size) previous[id] = forces.point(index)
        }
        // The alpha target survives the rebuild so an ongoing drag stays warm.
        val alphaTarget = forces.alphaTarget
        val arrivals = model.nodes.count { !previous.containsKey(it.node.id) }
        forces = DocsGraphForces(model.nodes.map { it.node }, model.edges, previous, unfiled)
        indexById = model.indexById
        forces.alphaTarget = alphaTarget
        // The rebuilt forces has no pins, so held nodes are pinned again. Held ids missing from
        // the new model are skipped.
        for ((id, point) in pinned) indexById[id]?.let { forces.pin(it, point) }
        // A mostly-carried layout only needs to settle the new arrivals; starting warm keeps it calm.
        val warm = previous.isNotEmpty() && arrivals * 4 <= model.nodes.size
        forces.reheat(if (warm) 0.3 else 1.0)
        isRunning = true
    }

    /** Advances the layout one tick. Returns whether it is still running. */
    fun step(): Boolean {
        if (!isRunning) return false
        forces.tick()
        if (forces.isSettled) isRunning = false
        return isRunning
    }

    fun beginDrag(id: String) {
        val index = indexById[id] ?: return
        val point = forces.point(index)
        pinned[id] = point
        forces.pin(index, point)
        // Keeps the layout moving while a node is held. endDrag sets it back to 0 so it can
        // settle.
        forces.alphaTarget = 0.3
        forces.reheat(0.3)
        isRunning = true
    }

    fun drag(id: String, to: DocsGraphPoint) {
        val index = indexById[id] ?: return
        pinned[id] = to
        forces.pin(index, to)
    }

    fun endDrag(id: String) {
        pinned.remove(id)
        indexById[id]?.let { forces.unpin(it) }
        forces.alphaTarget = 0.0
    }
}
