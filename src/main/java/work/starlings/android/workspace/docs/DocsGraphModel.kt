/*
 * Converts documents and id-based edges into position-indexed graph data, giving each document a
 * folder group, a degree and a neighbor list. Every list shares the order of the input documents,
 * so one position indexes nodes, neighbors and the links in edges. Group numbers come from sorting
 * the distinct folder names, and visibility filters nodes by those names.
 */
package work.starlings.android.workspace.docs

/**
 * Precomputes folder groups, per-node degree, adjacency and short labels for
 * the docs graph from its documents and edges.
 */
class DocsGraphModel(
    documents: List<DocsGraphNode>,
    graphEdges: List<DocsGraphEdge>,
    unfiled: String = "Unfiled",
) {
    data class Node(
        val node: DocsGraphNode,
        val group: Int,
        val degree: Int,
        val radius: Double,
        val shortTitle: String,
    )
    data class Group(val name: String, val color: Long, val count: Int)

    val groups: List<Group>
    val nodes: List<Node>
    val indexById: Map<String, Int>
    val edges: List<DocsGraphLink>
    val neighbors: List<List<Int>>

    init {
        val folders = documents.map { DocsGraphLayout.groupName(it.path, unfiled) }
        val folderCounts = HashMap<String, Int>()
        for (folder in folders) folderCounts[folder] = (folderCounts[folder] ?: 0) + 1
        val sortedFolders = folderCounts.keys.sortedWith(DocsGraphLayout.scalarOrder)
        /**
         * A group's color comes from its sorted position, so adding a folder that sorts earlier
         * shifts the colors of every later folder.
         */
        groups = sortedFolders.mapIndexed { index, folder ->
            Group(folder, DocsGraphConfig.folderColor(index), folderCounts.getValue(folder))
        }
        val folderIndex = sortedFolders.withIndex().associate { it.value to it.index }

        // The first document with a given id wins.
        val ids = HashMap<String, Int>()
        /**
         * If two documents share id "x", edges naming "x" attach only to the first one; the second
         * stays in nodes with degree 0.
         */
        documents.forEachIndexed { index, node -> ids.putIfAbsent(node.id, index) }

        val degree = IntArray(documents.size)
        val adjacencyBuilders = List(documents.size) { ArrayList<Int>() }
        val links = ArrayList<DocsGraphLink>(graphEdges.size)
        for (edge in graphEdges) {
            // Edges pointing at unknown documents are skipped.
            val source = ids[edge.sourceId] ?: continue
            val target = ids[edge.targetId] ?: continue
            links.add(DocsGraphLink(source, target))
            // A self-loop counts twice toward its node's degree and lists the node twice among its
            // own neighbors, and repeated edges are kept as repeated links.
            degree[source]++
            degree[target]++
            adjacencyBuilders[source].add(target)
            adjacencyBuilders[target].add(source)
        }

        nodes = documents.mapIndexed { index, node ->
            Node(
                node = node,
                group = folderIndex[folders[index]] ?: 0,
                degree = degree[index],
                radius = DocsGraphLayout.radius(degree[index]),
                shortTitle = DocsGraphLayout.shortTitle(node.title),
            )
        }
        indexById = ids
        edges = links
        neighbors = adjacencyBuilders
    }

    /** For each node, whether its folder group is not in [hidden]. */
    fun visibility(hidden: Set<String>): List<Boolean> {
        // Matching is by group name, so an empty hidden set leaves every node visible and names of
        // unknown groups have no effect.
        val hiddenGroups = groups.indices.filter { groups[it].name in hidden }.toSet()
        return nodes.map { it.group !in hiddenGroups }
    }
}
